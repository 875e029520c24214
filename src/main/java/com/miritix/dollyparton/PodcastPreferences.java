package com.miritix.dollyparton;

import android.content.Context;

/**
 * The podcast preferences read by the audio screens.
 */
public class PodcastPreferences {

  static PlayerType getPlayerType(Context context) {
    return PlayerType.STREAM;
  }
}
