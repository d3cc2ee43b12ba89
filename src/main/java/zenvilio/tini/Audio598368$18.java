package zenvilio.tini;

final class Audio598368$18 implements Runnable {
    final Audio598368 owner;
    final AudioItem item;

    Audio598368$18(Audio598368 owner, AudioItem item) {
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
