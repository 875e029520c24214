package com.miritix.dollyparton;

import android.content.Context;

/** What a dashboard offers its adapter: the class names of its items and the binding helpers. */
public interface ItemBindingProvider {
	String[] getClassNamesArray(Context context);
	ItemBindingUtils getItemBindingUtils();
}
