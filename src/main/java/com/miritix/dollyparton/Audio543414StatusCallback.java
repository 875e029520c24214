/*
 * Passes fetched track results for one item to the owner's showTrackInfo; on error code -1 or -3
 * it stores the failing path in the owner's lastBadHtml.
 */
package com.miritix.dollyparton;

final class Audio543414StatusCallback implements MetadataFetchTask.StatusCallback {
	final Audio543414 owner;
	final AudioItem item;

	Audio543414StatusCallback(Audio543414 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult track) {
		this.owner.showTrackInfo(this.item, track);

	}

	@Override
	public final void onError(String path, int error) {
		if (error == -3 || error == -1)
			this.owner.lastBadHtml = path;
	}
}
