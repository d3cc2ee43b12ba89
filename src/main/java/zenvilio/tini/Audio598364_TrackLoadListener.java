/*
 * Passes download callbacks on to the owner: a loaded track opens its info dialog.
 */
package zenvilio.tini;

final class Audio598364_TrackLoadListener implements Downloader.DownloadListener {
    final Audio598364 owner;
    final AudioItem item;

    Audio598364_TrackLoadListener(Audio598364 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackResult result)
    {
        owner.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onPathResult(String page, int code)
    {
        // Only codes -3 and -1 store the page, so lastBadPageHtml keeps the page from the latest
        // such result.
        if ((code == -3)||(code == -1)) {
            owner.lastBadPageHtml=page;
        }
    }
}
