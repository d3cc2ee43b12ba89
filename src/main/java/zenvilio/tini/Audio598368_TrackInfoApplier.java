/*
 * Shows the track info dialog using only the item's own title and description: it closes the
 * progress dialog, clears the pending task, then fills the owner's fields.
 */
package zenvilio.tini;

final class Audio598368_TrackInfoApplier implements Runnable {
    final Audio598368 owner;
    final AudioItem item;

    Audio598368_TrackInfoApplier(Audio598368 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio598368.TRACK_INFO_PROGRESS);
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
        owner.showDialog(Audio598368.SHOW_TRACK_INFO);
    }
}
