/*
 * Callback that takes fetched TrackInfo for one AudioItem and loads it into the activity's
 * track-info fields: title and description come from the item, artist, album and year come from
 * info, and shoutcast is always blank. Unlike the applier, the event is reported after all fields
 * are set, just before the dialog opens.
 */
package zenvilio.tini;

final class Audio598376_TrackInfoHandler implements TrackInfoCallback {
    final Audio598376 activity;
    final AudioItem audioItem;

    Audio598376_TrackInfoHandler(Audio598376 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(Audio598376.DIALOG_GETTING_TRACK_INFO);
        Audio598376.clearTrackInfoTask(activity);
        activity.trackInfoTitle = audioItem.title;
        if (info != null) {
            // These are copied from info as given, so a null field inside info stays null here.
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            // With no track info, empty strings are used, so these fields are never null here.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio598376.scrollTrackInfoToTop(activity);
        activity.showingTrackInfo = true;
        Audio598376.reportTrackInfoEvent(activity);
        activity.showDialog(Audio598376.DIALOG_TRACK_INFO);
    }
}
