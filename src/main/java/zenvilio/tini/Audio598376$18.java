package zenvilio.tini;

final class Audio598376$18 implements Runnable {
    final zenvilio.tini.Audio598376 activity;
    final zenvilio.tini.AudioItem audioItem;

    Audio598376$18(zenvilio.tini.Audio598376 activity1, zenvilio.tini.AudioItem audioitem)
    {
        activity = activity1;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        zenvilio.tini.Audio598376.access$5300(activity);
        zenvilio.tini.Audio598376.access$5500(activity);
        // Same result as a null TrackInfo, but access$5500 runs before the fields are set.
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        zenvilio.tini.Audio598376.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
