package com.miritix.dollyparton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base of every screen: sets the content view, puts the theme's app bar above it with its support
 * Toolbar as the action bar, and offers Up to the dashboard when the parent is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected Toolbar toolbar;
	protected boolean sharedElementTransitionsEnabled = false;

	protected abstract void setContentView();
	protected abstract boolean isToolbarEnabled();
	protected abstract boolean isDetailActivity();
	protected abstract boolean getHandleCustomWindowColor();
	protected abstract String getActivityTypeForAnalytics();
	protected abstract String getActivityTitleForAnalytics();
	protected abstract boolean isParentReachable();
	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			// The app bar goes above the content, which keeps the rest of the height.
			final ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
			final View main = content.getChildAt(0);
			content.removeView(main);
			final LinearLayout column = new LinearLayout(this);
			column.setOrientation(LinearLayout.VERTICAL);
			final int appBarLayout = ThemeUtils.getThemeResId(this, R.attr.app_bar_layout);
			getLayoutInflater().inflate(appBarLayout != 0 ? appBarLayout : R.layout.toolbar_app_bar, column, true);
			column.addView(main, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
			content.addView(column);
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int stringResId) {
		setTitle(stringResId);
	}

	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
	}

	public void onDelayedAdLoad() {
	}

	/** Subclasses return this from onCreateOptionsMenu(Menu); shareEnabled adds the app's share action. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shareEnabled) {
		if (shareEnabled) {
			menu.add(Menu.NONE, R.id.dashboard_share, Menu.NONE, R.string.dashboard_share)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			startActivity(Dashboard_000.createIntent(this));
			finish();
			return true;
		}
		if (item.getItemId() == R.id.dashboard_share) {
			final Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.dashboard_share_text, getString(R.string.app_name)));
			startActivity(Intent.createChooser(share, getString(R.string.dashboard_share)));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Whether an activity's parent is reachable through Up in the given theme family. */
	public static class ThemeChecker {
		public boolean isReachable(Activity activity, String themeFamily) {
			// The "material" family is the themes that bring their own app bar.
			return "material".equals(themeFamily) && ThemeUtils.getThemeResId(activity, R.attr.app_bar_layout) != 0;
		}
	}
}
