package com.miritix.dollyparton;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.miritix.dollyparton.stub.StreamServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in the host as a device would, beside the stand-in stream server: resolves the
 * manifest's launcher intent, starts that activity, waits for its card images, prints the screen's
 * visible texts and writes app-start.png to the build folder. Run on demand:
 * mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppStart {

  @Test
  public void start() throws Exception {
    StreamServer.start();
    try {
      Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
          .setPackage(RuntimeEnvironment.getApplication().getPackageName());
      ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
      main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
      Activity activity = Robolectric
          .buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
      shadowOf(Looper.getMainLooper()).idle();
      // The dashboard's card images come through Glide, off the main thread.
      DashboardTest.awaitCardImages((Dashboard_000) activity);

      View decor = activity.getWindow().getDecorView();
      System.out.println("Started " + launcher.activityInfo.name + "; visible texts:");
      printTexts(decor);
      Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
      decor.draw(new Canvas(screen));
      // The build folder holds test-classes, where robolectric.properties is.
      File png = new File(new File(AppStart.class.getResource("/robolectric.properties").toURI())
          .getParentFile().getParentFile(), "app-start.png");
      try (OutputStream out = new FileOutputStream(png)) {
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Screenshot: " + png);
    } finally {
      StreamServer.stop();
    }
  }

  private static void printTexts(View view) {
    if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
