package zenvilio.tini;

final class Audio598368$17 implements TrackInfoCallback {
    final Audio598368 owner;
    final AudioItem item;

    Audio598368$17(Audio598368 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle=item.title;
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
        // The fields are assigned first so that updateTrackInfoViews shows the new values.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo=true;
        owner.showTrackInfoFields();
        owner.showDialog(2);
        return;
    }
}
