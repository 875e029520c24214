package com.miritix.dollyparton;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

public class ThemeUtils {
	private static Context appContext;

	/** The theme of the activity with the given fully qualified class name (its own or the application's), or 0. */
	public static int getThemeResId(Context context, String className) {
		// Kept so resolveResourceAttribute can read the themes returned here.
		appContext = context.getApplicationContext();
		try {
			return context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** The resource the context's theme gives the attribute, or 0. */
	public static int getThemeResId(Context context, int attr) {
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The resource the given theme gives the attribute, or 0. */
	public static int resolveResourceAttribute(int themeResId, int attr) {
		final Resources.Theme theme = appContext.getResources().newTheme();
		theme.applyStyle(themeResId, true);
		final TypedValue value = new TypedValue();
		return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}
}
