package com.miritix.dollyparton;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;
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

	/** The colour the context's theme gives the attribute, or 0. */
	public static int resolveColor(Context context, int attr) {
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	/** The primary colour of the given theme laid over the context's theme. */
	public static int getThemeColor(Context context, int themeResId) {
		return resolveColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
	}

	/** Black or white, whichever reads better on the given colour. */
	public static int getContrastColor(int color) {
		return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/** The colour halfway between the background colour and the active colour. */
	public static int getInactiveColor(int color, int activeColor) {
		return ColorUtils.blendARGB(color, activeColor, 0.5f);
	}
}
