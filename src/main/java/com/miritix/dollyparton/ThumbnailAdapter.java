/*
 * Feeds a RecyclerView of dashboard cards from two parallel resource arrays. The titles array sets
 * the card count, and each position's image is the entry at the same index of the images array. A
 * click passes the view and its holder to the listener.
 */
package com.miritix.dollyparton;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.miritix.dollyparton.databinding.DashboardItemBinding;

/**
 * One card per entry of R.array.activity_000_titles: its image (R.array.activity_000_images),
 * loaded through Glide at the given "W:H" aspect ratio, and its title.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<BindingViewHolder> {
	private final Context context;
	private final ItemClickListener listener;
	private final String[] titles;
	private final int ratioWidth;
	private final int ratioHeight;

	public ThumbnailAdapter(Context context, ItemClickListener listener, String aspectRatio) {
		this.context = context;
		this.listener = listener;
		this.titles = context.getResources().getStringArray(R.array.activity_000_titles);
		// The ratio must be two integers split by a colon; 16:9 gives width 16 and height 9, and
		// any other form throws here.
		final String[] ratio = aspectRatio.split(":");
		this.ratioWidth = Integer.parseInt(ratio[0]);
		this.ratioHeight = Integer.parseInt(ratio[1]);
		// Item ids are just positions, which stay stable because the arrays are fixed resources.
		setHasStableIds(true);
	}

	@Override
	public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final BindingViewHolder holder = new BindingViewHolder(DashboardItemBinding.inflate(LayoutInflater.from(context), parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onItemClick(view, holder);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(BindingViewHolder holder, int position) {
		final DashboardItemBinding binding = (DashboardItemBinding) holder.binding;
		binding.itemTitle.setText(titles[position]);
		// The typed array is obtained on every bind and recycled right after use.
		final TypedArray images = context.getResources().obtainTypedArray(R.array.activity_000_images);
		// Cropped to the ratio, so the image view sizes the card to it; never wider than the screen.
		final int width = context.getResources().getDisplayMetrics().widthPixels;
		// On a 1080-pixel-wide screen with 16:9, the image loads at 1080 by 607, since integer
		// division drops the .5.
		Glide.with(context).load(images.getResourceId(position, 0)).centerCrop()
				.override(width, width * ratioHeight / ratioWidth).into(binding.itemImage);
		images.recycle();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemCount() {
		return titles.length;
	}
}
