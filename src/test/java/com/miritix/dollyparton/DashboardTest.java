/*
 * Checks the dashboard that the manifest's launcher intent opens: its toolbar title, six titled
 * and coloured 16:9 cards, what a card tap or an out-of-range position starts, its share action
 * and the intent that returns to it. launch and awaitCardImages are static so AppStart can reuse
 * them, and awaitCardImages must follow launch before any card image is read.
 */
package com.miritix.dollyparton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.miritix.dollyparton.databinding.DashboardItemBinding;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A fixed screen size, so the card layout the asserts read is the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class DashboardTest {

  /** Starts the manifest's launcher activity, as the device's launcher does. */
  static Dashboard_000 launch() throws Exception {
    // Resolves the activity through the launcher intent rather than by name, so the test follows
    // the manifest's launcher entry.
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
    main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
    // setup runs create, start and resume and makes the activity visible, so the list has laid out
    // its cards.
    Dashboard_000 dashboard = (Dashboard_000) Robolectric
        .buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Dashboard_000.class), main).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return dashboard;
  }

  /** Waits for Glide to put the six card images in place, and for their fade-in to end. */
  static void awaitCardImages(Dashboard_000 dashboard) throws InterruptedException {
    RecyclerView list = list(dashboard);
    // Polls every 10 ms for at most 500 rounds; the sleep lets Glide's worker threads decode, and
    // idling the main looper runs the results they post.
    for (int i = 0, loaded = 0; loaded < 6; i++) {
      assertTrue("card images not loaded", i < 500);
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
      // Recounted each round over the cards shown; a card whose image has no drawable yet is not
      // counted.
      loaded = 0;
      for (int card = 0; card < list.getChildCount(); card++) {
        if (((AspectRatioImageView) list.getChildAt(card).findViewById(R.id.item_image)).getDrawable() != null) {
          loaded++;
        }
      }
    }
    // One virtual second for the fade-in to end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  static RecyclerView list(Dashboard_000 dashboard) {
    return (RecyclerView) dashboard.findViewById(R.id.dashboard_list);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void startsOnTheDashboardWithTitleAndSixCards() throws Exception {
    Dashboard_000 dashboard = launch();
    awaitCardImages(dashboard);
    // Expected colour at the centre of each card's image, in card order.
    int[] colours = {0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA};
    assertEquals("Audio Sections", dashboard.toolbar.getTitle().toString());
    String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
    RecyclerView list = list(dashboard);
    // All six cards are laid out on this screen size.
    assertEquals(6, list.getChildCount());
    for (int i = 0; i < 6; i++) {
      DashboardItemBinding card = (DashboardItemBinding) ((BindingViewHolder) list.findViewHolderForAdapterPosition(i)).binding;
      assertEquals(titles[i], card.itemTitle.getText().toString());
      // A Glide bitmap in the card's colour, decoded as GlideConfiguration asks (Glide's own default is RGB_565).
      Bitmap image = ((GlideBitmapDrawable) card.itemImage.getDrawable()).getBitmap();
      assertEquals(Bitmap.Config.ARGB_8888, image.getConfig());
      assertEquals(colours[i], image.getPixel(image.getWidth() / 2, image.getHeight() / 2));
      // The image and the card's image view are 16:9.
      assertEquals(image.getWidth() * 9 / 16, image.getHeight(), 1);
      // Integer division with a tolerance of 1: a width of 100 gives 900 / 16 = 56, so a height of
      // 56 or 57 passes.
      assertEquals(card.itemImage.getWidth() * 9 / 16, card.itemImage.getHeight(), 1);
    }
  }

  @Test
  public void tappingACardStartsItsActivity() throws Exception {
    Dashboard_000 dashboard = launch();
    // Card 2 is expected to start Audio543405.
    list(dashboard).findViewHolderForAdapterPosition(2).itemView.performClick();
    assertEquals("com.miritix.dollyparton.Audio543405",
        shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void aPositionOutsideTheArrayStartsNothing() throws Exception {
    Dashboard_000 dashboard = launch();
    // Position 6 is one past the six titles at 0 to 5, so nothing may start.
    dashboard.onItemClick(null, 6, 6, null);
    assertNull(shadowOf(dashboard).getNextStartedActivity());
  }

  @Test
  public void shareActionSendsAShareIntent() throws Exception {
    Dashboard_000 dashboard = launch();
    assertTrue(dashboard.toolbar.getMenu().performIdentifierAction(R.id.dashboard_share, 0));
    Intent chooser = shadowOf(dashboard).getNextStartedActivity();
    // The share intent arrives wrapped in a chooser, inside its EXTRA_INTENT.
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Have a listen: Audio Sections", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void createIntentReturnsToTheExistingDashboard() {
    Intent intent = Dashboard_000.createIntent(RuntimeEnvironment.getApplication());
    assertEquals(Dashboard_000.class.getName(), intent.getComponent().getClassName());
    // CLEAR_TOP makes the start bring back an existing dashboard and close the activities above
    // it.
    assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
  }
}
