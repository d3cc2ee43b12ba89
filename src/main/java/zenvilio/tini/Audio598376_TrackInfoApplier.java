/*
 * Runnable that closes the getting-track-info dialog, clears the pending track-info task and
 * reports the event, then fills the activity's track-info fields from the item alone, scrolls to
 * the top, raises showingTrackInfo and opens the track-info dialog.
 */
package zenvilio.tini;

final class Audio598376_TrackInfoApplier implements Runnable {
    final Audio598376 activity;
    final AudioItem audioItem;

    Audio598376_TrackInfoApplier(Audio598376 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio598376.DIALOG_GETTING_TRACK_INFO);
        Audio598376.clearTrackInfoTask(activity);
        Audio598376.reportTrackInfoEvent(activity);
        // Same result as a null TrackInfo, but reportTrackInfoEvent runs before the fields are set.
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio598376.scrollTrackInfoToTop(activity);
        // The flag is raised before showDialog, so it is already true once the dialog is
        // requested.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio598376.DIALOG_TRACK_INFO);
    }
}
