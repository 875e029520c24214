package com.miritix.dollyparton;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio543410 audio;

    TrackInfoErrorRunnable(final Audio543410 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Removes the progress dialog and shows a long toast instead of the info dialog.
        audio.removeDialog(Audio543410.DIALOG_ID_UPDATING_STATS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
