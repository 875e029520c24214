package com.miritix.dollyparton;

import android.widget.Toast;

// Closes the progress dialog and tells the user that no track info could be fetched.
final class Audio543405$19 implements Runnable {
    final Audio543405 activity;

    Audio543405$19(Audio543405 audio543405) {
        activity = audio543405;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
