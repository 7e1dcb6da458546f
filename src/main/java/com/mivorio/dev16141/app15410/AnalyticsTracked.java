package com.mivorio.dev16141.app15410;

/**
 * Marks a screen whose start and stop are reported to Analytics.
 */
public interface AnalyticsTracked {
}
