/*
 * Download listener that hands a loaded TrackResult and its AudioItem to the activity for display.
 */
package zenvilio.tini;

final class Audio598374_TrackLoadListener implements Downloader.DownloadListener {
	@Override
	public final void onTrackLoaded(TrackResult trackResult) {
		activity.showTrackInfo(audioItem, trackResult);
	}

	@Override
	public final void onPathResult(String data, int result) {
		// Only result codes -3 and -1 keep the data in lastBadHtml; all other codes drop it.
		if ((result == -3) || (result == -1)) activity.lastBadHtml = data;
	}

	final Audio598374 activity;
	final AudioItem audioItem;

	Audio598374_TrackLoadListener(Audio598374 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

}
