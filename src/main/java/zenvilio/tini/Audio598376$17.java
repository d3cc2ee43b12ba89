package zenvilio.tini;

final class Audio598376$17 implements zenvilio.tini.TrackInfoCallback {
    final zenvilio.tini.Audio598376 activity;
    final zenvilio.tini.AudioItem audioItem;

    Audio598376$17(zenvilio.tini.Audio598376 activity1, zenvilio.tini.AudioItem audioitem)
    {
        activity = activity1;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(zenvilio.tini.TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        zenvilio.tini.Audio598376.access$5300(activity);
        activity.trackInfoTitle = audioItem.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            // With no track info, empty strings are used, so these fields are never null here.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        zenvilio.tini.Audio598376.access$5100(activity);
        activity.showingTrackInfo = true;
        zenvilio.tini.Audio598376.access$5500(activity);
        activity.showDialog(2);
    }
}
