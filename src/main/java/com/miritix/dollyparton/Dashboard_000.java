/*
 * Configures one dashboard screen by overriding DashboardActivity hooks with fixed values, and
 * supplies the thumbnail adapter and item binding types its grid uses. The hooks cover layout
 * spans, decoration, ads, toolbar and analytics. Tapping an item maps the adapter position to an
 * activity class name from a string array resource and may prepare shared-element transition names
 * for that item's views. It then starts the target through Navigator and resets the shared
 * ScrollState. The class-name accessors read the same array as the click lookup, so the order of
 * entries in that array decides which screen each position opens.
 */
package com.miritix.dollyparton;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import com.miritix.dollyparton.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, ItemBindingProvider {

	// Dashboard info
	public static Intent createIntent(Context context) {
		// With CLEAR_TOP, the activities above an existing instance in the task are closed, so
		// this dashboard comes to the top instead of stacking a second copy above them.
		final Intent intent = new Intent(context, Dashboard_000.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	/**
	 * Constant true, so isRootDashboard reports this screen as the root and isParentReachable
	 * short-circuits to false.
	 */
	private static final boolean rootDashboard = true;
	/**
	 * Shared by every instance of this class; within this class only isParentReachable consults
	 * it, and only when the screen is not the root.
	 */
	private static AndromoActivity.ThemeChecker navigationHelper = new AndromoActivity.ThemeChecker();
	
	// Configuration data
	private boolean animationEnabled = true;
	private boolean transitionEnabled = true;
	@Override
	protected int getDecorationType() {
		return 1;
	}
	@Override
	protected float getDecorationSize() {
		return 4f;
	}
	@Override
	protected boolean getShowAdsOnDashboard() {
		return true;
	}
	
	// Configuration data - Background image
	@Override
	protected boolean getBackgroundImageEnabled() {
		return false;
	}
	@Override
	protected int getBackgroundImageDrawableId() {
		return 0;
	}
	@Override
	protected int getLayoutStyle() {
		return 0;
	}
	/**
	 * Passed to ThumbnailAdapter in createAdapter as its aspect-ratio argument.
	 */
	private static final String IMAGE_ASPECT_RATIO = "16:9";
	
	// Configuration data - Layout
	@Override
	protected int getLayoutColumns() {
		return 4;
	}
	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}
	@Override
	protected float getLayoutMinSpanSize() {
		return 180f;
	}
	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}
	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}
	@Override
	protected float getLayoutMaxSpanSize() {
		return 0f;
	}
	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	// Configuration data - Details activity behavior
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isHiddenActivity() {
		return false;
	}

	// Configuration data - Toolbar
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean isShareActionEnabled() {
		return true;
	}
	
	// Configuration data - Basics
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	// Configuration data - Window colors
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected ThumbnailAdapter createAdapter() {
		// This activity is passed for two arguments, which it can fill as both an
		// ItemClickListener and an ItemBindingProvider.
		return new ThumbnailAdapter(this, this, IMAGE_ASPECT_RATIO);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set toolbar title
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}
	
	@Override 
	protected void setContentView() {
		setContentView(R.layout.material_dashboard_vertical_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Dashboard_000_activity_title);
	}
	
	@Override
	protected boolean isParentReachable() {
		// While isRootDashboard returns the constant true, the && short-circuits and this returns
		// false without calling navigationHelper.
		return !isRootDashboard() && navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isRootDashboard() {
		return rootDashboard;
	}
	
	public DashboardItemBinding getBinding(ViewDataBinding binding) {
		// Class.cast throws ClassCastException when the binding is of another type and passes null
		// through unchanged.
		return DashboardItemBinding.class.cast(binding);
	}
	
	@Override
	public String[] getClassNamesArray(Context context) {
		// Reads the same array as getParentClassNamesArray, but through the given context rather
		// than this activity's resources.
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	public Class<DashboardItemBinding> getItemBindingClass() {
		return DashboardItemBinding.class;
	}
	
	private static ItemBindingUtilsImpl itemBindingUtils = null; 

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		// Created on the first call and held in a static field, so every instance of this
		// dashboard shares one ItemBindingUtilsImpl.
		if (itemBindingUtils == null) {
			itemBindingUtils = new ItemBindingUtilsImpl();
		}
		return itemBindingUtils;
	}
	
	private void unbindDrawables(final View view) {
		if (view != null) {
			final Drawable bg = view.getBackground();
			if (bg != null) {
				bg.setCallback(null);
			}
			if (view instanceof ViewGroup) {
				final ViewGroup vg = (ViewGroup) view;
				for (int i = 0; i < vg.getChildCount(); i++) {
					unbindDrawables(vg.getChildAt(i));
				}
				vg.removeAllViews();
			}
		}
	}

	public void onItemClick(final View view, final int position, final long itemId, final ViewDataBinding binding) {
		final String[] titles = getResources().getStringArray(R.array.activity_000_titles);
		final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		// The bounds check drops taps whose position falls outside the class array, including the
		// -1 (RecyclerView.NO_POSITION) that getAdapterPosition returns while the holder has no
		// position.
		if (position >= 0 && position < classNames.length) {
			Pair<View, String>[] sharedElements = null;
			final String className = classNames[position];
			if (sharedElementTransitionsEnabled) {
				// Prepare shared element transition names for the target activity
				final int themeResId = ThemeUtils.getThemeResId(this, className);
				// The app bar layout named by the target theme decides the title's transition
				// name: either collapsing layout maps it to "collapsing_toolbar", and any other
				// layout maps it to "toolbar".
				final int layoutType = ThemeUtils.resolveResourceAttribute(themeResId, R.attr.app_bar_layout);
				boolean collapsing = false;
				switch (layoutType) {
					case R.layout.collapsing_app_bar_with_image:
					case R.layout.collapsing_app_bar_no_image:
						collapsing = true;
						break;
				}

				final DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
				if (itemBinding.itemRoot != null)
					ViewCompat.setTransitionName(itemBinding.itemRoot, "item_root_" + itemId);
				final View statusBar = findViewById(android.R.id.statusBarBackground);
				final View navBar = findViewById(android.R.id.navigationBarBackground);

				final List<Pair<View, String>> sharedViewElementList = new ArrayList<>(8);
				if (itemBinding.itemTitle != null) {
					ViewCompat.setTransitionName(itemBinding.itemTitle, "item_title_" + itemId);
					sharedViewElementList.add(Pair.create(itemBinding.itemTitle, collapsing ? "collapsing_toolbar" : "toolbar"));
				}
				sharedViewElementList.add(Pair.create(statusBar, "android:status:background"));
				sharedViewElementList.add(Pair.create(navBar, "android:navigation:background"));
				sharedViewElementList.add(Pair.create(toolbar, "toolbar"));
				sharedElements = sharedViewElementList.toArray(new Pair[sharedViewElementList.size()]);
			}

			Navigator.startActivity(this, className);
			// Reset only after a valid position has started an activity; out-of-range taps leave
			// ScrollState untouched.
			ScrollState.saved = false;
			ScrollState.position = 0;
		}
	}

	@Override
	public void onItemClick(final View view, final BindingViewHolder holder) {
		// Unpacks the holder into the adapter position, item id and binding that the four-argument
		// overload expects.
		onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
	}
}
