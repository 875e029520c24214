package com.miritix.dollyparton;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Feeds the host's ShadowMediaPlayer: every data source (asset descriptor or URL) becomes a
 * DURATION ms track that prepares at once. A test may still give one source other media info
 * with ShadowMediaPlayer.addMediaInfo, which wins. lastPlayer is the shadow of the newest player.
 */
final class TestMedia {
  static final int DURATION = 1000;
  static ShadowMediaPlayer lastPlayer;

  static void install() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
  }
}
