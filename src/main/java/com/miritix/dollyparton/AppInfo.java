package com.miritix.dollyparton;

import android.content.Context;

/**
 * The app's display name, for the share text's fallback.
 */
public class AppInfo
{
    // The app-name string resource from the manifest's android:label.
    public static int getNameId(final Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(final Context context, final int nameId)
    {
        return context.getString(nameId);
    }
}
