package com.miritix.dollyparton;

/**  Callback of the metadata fetch for a track. */
final class Audio543396StatusCallback 
    implements MetadataFetchTask.StatusCallback {
  final Audio543396 outer;
  final AudioItem item;
  
  Audio543396StatusCallback(Audio543396 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Hands the fetched result on to the activity.
   */
  @Override
  public final void onResult(AudioResult audioResult) {
    outer.showTrackInfo(item, audioResult);
  }
  
  /**
   * Keeps the fetched content for the status codes -3 and -1.
   */
  @Override
  public final void onError(String html, int status) {
    // Only -3 and -1 overwrite lastBadHtml, replacing any earlier content; every other status is
    // ignored.
    switch (status) {
    case -3:
    case -1:
      outer.lastBadHtml = html;
      break;
    }   
  }
  
}
