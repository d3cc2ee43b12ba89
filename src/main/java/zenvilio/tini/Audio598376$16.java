package zenvilio.tini;

final class Audio598376$16 implements zenvilio.tini.Downloader.DownloadListener {
    final zenvilio.tini.Audio598376 activity;
    final zenvilio.tini.AudioItem audioItem;

    Audio598376$16(zenvilio.tini.Audio598376 activity1, zenvilio.tini.AudioItem audioitem)
    {
        activity = activity1;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackLoaded(zenvilio.tini.TrackResult trackresult)
    {
        zenvilio.tini.Audio598376.access$3300(activity, audioItem, trackresult);
    }

    @Override
    public final void onPathResult(String s, int i)
    {
        // Only codes -3 and -1 record the text. Every other code is ignored.
        switch (i) {
        case -3:
        case -1:
            activity.lastBadHtml = s;
            break;
        }
    }
}
