package com.alvifen.sihr;

/**
 * How the app plays its tracks; stored by name under PodcastPreferences' "player_type" key.
 * STREAM plays each track straight from its source (a bundled asset, a remote file or a live
 * stream) with the app's AudioService.
 */
public enum PlayerType {
    STREAM
}
