/*
 * Puts fetched track metadata into the owner's track info dialog. It closes the progress dialog
 * and clears the pending task before it sets any field.
 */
package zenvilio.tini;

final class Audio598364_TrackInfoHandler implements TrackInfoCallback {
    final Audio598364 owner;
    final AudioItem item;

    Audio598364_TrackInfoHandler(Audio598364 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(Audio598364.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle=item.title;
        // A null info still opens the dialog, with artist, album and year set to empty rather than
        // kept from an earlier track.
        if (info!=null) {
            owner.trackInfoArtist=info.artist;
            owner.trackInfoAlbum=info.album;
            owner.trackInfoYear=info.year;
        } else {
            owner.trackInfoArtist="";
            owner.trackInfoAlbum="";
            owner.trackInfoYear="";
        }
        owner.trackInfoShoutcast="";
        owner.trackInfoDescription=item.description;
        // The fields are assigned first so that the dialog shows the new values.
        owner.scrollTrackInfoToTop();
        owner.showingTrackInfo=true;
        // Unlike the applier, this reports the event only after every field has been filled.
        owner.reportTrackInfoEvent();
        owner.showDialog(Audio598364.DIALOG_TRACK_INFO);
    }
}
