package com.miritix.dollyparton;

import android.widget.Toast;

// Closes the progress dialog and tells the user that no track info could be fetched.
final class Audio543405ShowErrorRunnable implements Runnable {
    final Audio543405 activity;

    Audio543405ShowErrorRunnable(Audio543405 audio543405) {
        activity = audio543405;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio543405.DIALOG_GET_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
