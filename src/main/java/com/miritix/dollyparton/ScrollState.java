package com.miritix.dollyparton;

/** The dashboard list's saved scroll position, for the life of the process. */
public class ScrollState {
	public static boolean saved = false;
	public static int position = 0;
}
