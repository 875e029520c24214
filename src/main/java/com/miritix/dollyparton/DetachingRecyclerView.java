/*
 * RecyclerView that drops its adapter each time it is detached from a window.
 */
package com.miritix.dollyparton;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	
	public DetachingRecyclerView(Context context) {
		super(context);
	}
	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true removes and recycles the current item views while the adapter is replaced
		// with null.
		swapAdapter(null, true);
	}
	
}
