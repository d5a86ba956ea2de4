/*
 * Single-value enum naming the screens' only playback mode, streaming.
 */
package com.quanevia.app;

/**
 * How the screens play their tracks. The app has one player: AudioService, which streams.
 */
public enum PlayerType {
    STREAM
}
