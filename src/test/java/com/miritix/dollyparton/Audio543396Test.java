package com.miritix.dollyparton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio543396Test {
    private final ScreenTestSupport host = new ScreenTestSupport(5000);

    @After
    public void finish() {
        host.finish();
    }

    @Test
    public void smoke() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView cards = dashboard.findViewById(R.id.dashboard_list);
        cards.scrollToPosition(5);
        host.settle();
        cards.findViewHolderForAdapterPosition(5).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("com.miritix.dollyparton.Audio543425", intent.getComponent().getClassName());
        host.app.startService(new Intent(host.app, Audio543396_PlaylistManager.class).setAction("com.miritix.dollyparton.Audio543396.PlaylistManager.action.LOAD").putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", "x.json"));
        host.settle();
        assertEquals(PlaylistStatus.NOT_FOUND, Audio543396_PlaylistManager.readStatus(host.app));
    }
}
