package com.miritix.dollyparton;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
    final Audio543425 outer;
    ToastErrorRunnable(Audio543425 audioActivity) {
        outer = audioActivity;
    }
    @Override
    public final void run() {
        // Dialog 3 is dismissed first so it does not stay up after the failure.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
