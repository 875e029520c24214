package com.miritix.dollyparton;

import android.content.Context;
import android.content.Intent;

public class Navigator {
	/** Starts the activity with the given fully qualified class name. */
	public static void startActivity(Context context, String className) {
		context.startActivity(new Intent().setClassName(context, className));
	}
}
