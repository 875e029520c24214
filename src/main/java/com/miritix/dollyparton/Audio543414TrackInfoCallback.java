/*
 * Closes the owner's dialog 3, stops blinking, fills the owner's track-info fields for one item
 * and then opens dialog 2. Title and description always come from the item, while artist, album
 * and year come from the metadata.
 */
package com.miritix.dollyparton;

final class Audio543414TrackInfoCallback implements TrackInfoCallback {
	final Audio543414 owner;
	final AudioItem item;

	Audio543414TrackInfoCallback(Audio543414 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		this.owner.removeDialog(3);
		this.owner.stopBlinking();
		this.owner.trackInfoTitle = item.title;
		if (metadata != null) {
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;

		this.owner.showingTrackInfo = true;
		// Here the scroll reset runs after showingTrackInfo is set. Keep this order.
		this.owner.trackInfoScrollY = 0;
		this.owner.showDialog(2);
	}
}
