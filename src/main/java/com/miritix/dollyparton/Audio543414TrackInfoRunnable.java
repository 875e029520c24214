package com.miritix.dollyparton;

final class Audio543414TrackInfoRunnable implements Runnable {
	final Audio543414 owner;
	final AudioItem item;

	Audio543414TrackInfoRunnable(Audio543414 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the fallback without metadata. Unlike the loaded path, the scroll reset runs
		// before the fields are filled.
		this.owner.removeDialog(3);
		this.owner.stopBlinking();
		this.owner.trackInfoScrollY = 0;
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
