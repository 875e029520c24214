/*
 * Builds a dashboard screen: onCreate finds the dashboard_list RecyclerView, gives it a grid whose
 * column count comes from getSpanCount, adds an even inset around every card when the decoration
 * type is 1, and fills it from the subclass's createAdapter. Subclasses supply the layout,
 * decoration and menu settings through the abstract getters, and the options menu is built by the
 * parent's three-argument onCreateOptionsMenu with the share flag.
 */
package com.miritix.dollyparton;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;

/**
 * A dashboard: a grid of cards from createAdapter(), shaped by the layout and decoration hooks.
 */
public abstract class DashboardActivity extends AndromoActivity {

	protected abstract int getDecorationType();
	protected abstract float getDecorationSize();
	protected abstract boolean getShowAdsOnDashboard();
	protected abstract boolean getBackgroundImageEnabled();
	protected abstract int getBackgroundImageDrawableId();
	protected abstract int getLayoutStyle();
	protected abstract int getLayoutColumns();
	protected abstract int getLayoutMinSpans();
	protected abstract float getLayoutMinSpanSize();
	protected abstract int getLayoutMaxSpansPortrait();
	protected abstract int getLayoutMaxSpansLandscape();
	protected abstract float getLayoutMaxSpanSize();
	protected abstract boolean getLayoutMatchNaturalSpanSize();
	protected abstract boolean isHiddenActivity();
	protected abstract boolean isShareActionEnabled();
	protected abstract boolean isRootDashboard();
	protected abstract RecyclerView.Adapter<BindingViewHolder> createAdapter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final RecyclerView list = (RecyclerView) findViewById(R.id.dashboard_list);
		list.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
		if (getDecorationType() == 1) {
			// The decoration size is in dp and is multiplied by density, then truncated, to get
			// pixels; for example, 4 dp at density 2.0 gives 8 px.
			final int space = (int) (getDecorationSize() * getResources().getDisplayMetrics().density);
			list.addItemDecoration(new RecyclerView.ItemDecoration() {
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
					// Each side of each card gets the same inset, so two neighbouring cards end up
					// twice that distance apart.
					outRect.set(space, space, space, space);
				}
			});
		}
		list.setAdapter(createAdapter());
	}

	/**
	 * As many columns as cells of the minimum span size (dp) fit across the screen, at most the
	 * orientation's maximum; getLayoutColumns() when no minimum size is set.
	 */
	private int getSpanCount() {
		if (getLayoutMinSpanSize() <= 0f) {
			return getLayoutColumns();
		}
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		final float widthDp = metrics.widthPixels / metrics.density;
		final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		final int maxSpans = landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
		// Worked example: a screen 411 dp wide with a 120 dp minimum and a portrait maximum of 4
		// gives min(4, 3) = 3 columns. Math.max keeps one column when the screen is narrower than
		// a single cell.
		return Math.max(1, Math.min(maxSpans, (int) (widthDp / getLayoutMinSpanSize())));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, isShareActionEnabled());
	}
}
