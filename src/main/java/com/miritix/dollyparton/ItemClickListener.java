/*
 * Receives a tap on a row, with the tapped view and its holder.
 */
package com.miritix.dollyparton;

import android.view.View;

public interface ItemClickListener {
	void onItemClick(View view, BindingViewHolder holder);
}
