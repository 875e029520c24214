/*
 * Closes the owner's dialog 3 and shows a long toast with the unable-to-get-track-info string.
 */
package com.miritix.dollyparton;

import android.widget.Toast;

final class Audio543414ShowErrorRunnable implements Runnable {
   final Audio543414 owner;

   Audio543414ShowErrorRunnable(Audio543414 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
