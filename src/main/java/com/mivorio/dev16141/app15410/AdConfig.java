package com.mivorio.dev16141.app15410;

/**
 * Where an ad goes on a screen.
 */
final class AdConfig {
    enum AdPlacement {
        CONTENT,
        BANNER,
        DEFAULT
    }
}
