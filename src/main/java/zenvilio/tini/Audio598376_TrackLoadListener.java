/*
 * Download listener that passes a loaded TrackResult, together with the item it was built with, to
 * the activity's showTrackInfo, and keeps the page text from some path results in lastBadHtml.
 */
package zenvilio.tini;

final class Audio598376_TrackLoadListener implements Downloader.DownloadListener {
    final Audio598376 activity;
    final AudioItem audioItem;

    Audio598376_TrackLoadListener(Audio598376 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackResult result)
    {
        // The result goes on unchecked, as received.
        activity.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onPathResult(String page, int code)
    {
        // Only codes -3 and -1 record the text. Every other code is ignored.
        switch (code) {
        case -3:
        case -1:
            activity.lastBadHtml = page;
            break;
        }
    }
}
