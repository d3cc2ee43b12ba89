/*
 * Passes download callbacks on to the owner: a loaded track opens its info display.
 */
package zenvilio.tini;

final class Audio598368_TrackLoadListener implements Downloader.DownloadListener {
    final Audio598368 owner;
    final AudioItem item;

    Audio598368_TrackLoadListener(Audio598368 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onPathResult(String page, int code)
    {
        // Only codes -3 and -1 store the page, so lastBadHtml keeps the page from the latest such
        // result.
        if ((code == -3)||(code == -1)) {
            owner.lastBadHtml=page;
        }
    }
}
