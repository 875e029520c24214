package com.miritix.dollyparton;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio543410 audio;

    TrackInfoErrorRunnable(final Audio543410 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast instead of the info dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
