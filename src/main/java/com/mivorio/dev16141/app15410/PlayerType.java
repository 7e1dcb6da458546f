package com.mivorio.dev16141.app15410;

/**
 * How an episode is played by default: streamed, or downloaded first and then played.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD_AND_PLAY
}
