/*
 * Download listener that passes a loaded result and its item to showTrackInfo, and keeps the HTML
 * of results -3 and -1 in lastBadHtml.
 */
package zenvilio.tini;

final class TrackLoadListener implements Downloader.DownloadListener {

	final Audio598312 outer;
	final AudioItem item;

	TrackLoadListener(Audio598312 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onPathResult(final String html, final int result) {
		if (result == -3 || result == -1) {
			outer.lastBadHtml = html;
		}
	}

}
