package zenvilio.tini;

final class Audio598364$18 implements Runnable {
    final Audio598364 owner;
    final AudioItem item;

    Audio598364$18(Audio598364 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.showTrackInfoFields();
        owner.trackInfoTitle=item.title;
        owner.trackInfoArtist="";
        owner.trackInfoAlbum="";
        owner.trackInfoYear="";
        owner.trackInfoShoutcast="";
        owner.trackInfoDescription=item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo=true;
        owner.showDialog(2);
        return;
    }
}
