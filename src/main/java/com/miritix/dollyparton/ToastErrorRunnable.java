package com.miritix.dollyparton;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
    final Audio543425 outer;
    ToastErrorRunnable(Audio543425 audioActivity) {
        outer = audioActivity;
    }
    @Override
    public final void run() {
        // The progress dialog is dismissed first so it does not stay up after the failure.
        outer.removeDialog(Audio543425.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
