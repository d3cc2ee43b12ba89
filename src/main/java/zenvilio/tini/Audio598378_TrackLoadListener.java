/*
 * Hands one item's download callbacks back to the activity it was made for. A loaded track goes to
 * the activity's static handleLoadResult together with the stored item. A page from onPathResult
 * is kept only for codes -3 and -1.
 */
package zenvilio.tini;

/**
 * Forwards download results for one item to the activity.
 */
final class Audio598378_TrackLoadListener implements Downloader.DownloadListener {
   final Audio598378 activity;
   final AudioItem item;

   Audio598378_TrackLoadListener(Audio598378 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackLoaded(TrackResult result) {
      Audio598378.handleLoadResult(this.activity, this.item, result);
   }

   @Override
   public final void onPathResult(String html, int code) {
      // Only these error codes keep the returned page.
      switch(code) {
      case -3:
      case -1:
         // A later page overwrites an earlier one, so only the most recent failing page is kept.
         this.activity.lastBadHtml = html;
         return;
      // -2 and any other code drop the page and leave lastBadHtml unchanged.
      case -2:
      default:
      }
   }
}
