/*
 * Callback that fills the activity's track-info fields when a TrackInfo arrives. The title and
 * description come from the AudioItem, and artist, album and year come from the TrackInfo. It then
 * replaces dialog 3 with dialog 2.
 */
package zenvilio.tini;

final class Audio598374_TrackInfoHandler implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = audioItem.title;
		// A null TrackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.scrollTrackInfoToTop();
		activity.showingTrackInfo = true;
		activity.reportTrackInfoEvent();
		activity.showDialog(2);
	}

	final Audio598374 activity;
	final AudioItem audioItem;

	Audio598374_TrackInfoHandler(Audio598374 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

}
