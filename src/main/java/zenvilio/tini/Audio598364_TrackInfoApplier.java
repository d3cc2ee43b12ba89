/*
 * Shows the track info dialog using only the item's own title and description: it closes the
 * progress dialog, clears the pending task, then fills the owner's fields.
 */
package zenvilio.tini;

final class Audio598364_TrackInfoApplier implements Runnable {
    final Audio598364 owner;
    final AudioItem item;

    Audio598364_TrackInfoApplier(Audio598364 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio598364.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfoTask();
        owner.reportTrackInfoEvent();
        owner.trackInfoTitle=item.title;
        // Artist, album, year and shoutcast are blanked so that values left from an earlier track
        // do not show in the dialog.
        owner.trackInfoArtist="";
        owner.trackInfoAlbum="";
        owner.trackInfoYear="";
        owner.trackInfoShoutcast="";
        owner.trackInfoDescription=item.description;
        owner.scrollTrackInfoToTop();
        owner.showingTrackInfo=true;
        owner.showDialog(Audio598364.DIALOG_TRACK_INFO);
    }
}
