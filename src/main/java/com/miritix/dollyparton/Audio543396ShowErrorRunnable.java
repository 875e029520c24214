package com.miritix.dollyparton;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows an error toast.
 */
final class Audio543396ShowErrorRunnable implements Runnable {
  
  final Audio543396 outer;
  
  Audio543396ShowErrorRunnable(Audio543396 outer) {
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
