package com.miritix.dollyparton;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows an error toast.
 */
final class Audio543398ShowErrorRunnable implements Runnable {
  
  final Audio543398 outer;
  
  Audio543398ShowErrorRunnable(Audio543398 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {    
    // Dialog 3 is the same progress dialog the track info paths remove.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
      .show();
  }
  
}
