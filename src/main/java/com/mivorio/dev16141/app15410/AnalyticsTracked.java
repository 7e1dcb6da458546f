package com.mivorio.dev16141.app15410;

/**
 * Marks a screen as one that Analytics tracks. Nothing reads the mark: MivorioActivity reports
 * the start and stop of every screen that is not hidden, marked or not.
 */
public interface AnalyticsTracked {
}
