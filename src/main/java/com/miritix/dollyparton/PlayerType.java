package com.miritix.dollyparton;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
  STREAM
}
