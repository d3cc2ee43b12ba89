/*
 * Runnable for Audio598378 that closes the progress dialog, clears the pending track-info task and
 * reports the event, then sets the track-info fields from the item only, scrolls to the top,
 * raises showingTrackInfo and opens the track-info dialog.
 */
package zenvilio.tini;

/**
 * Shows the item's title and description with artist, album, year and shoutcast left blank.
 */
final class Audio598378_TrackInfoApplier implements Runnable {
   final Audio598378 activity;
   final AudioItem item;

   Audio598378_TrackInfoApplier(Audio598378 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Same steps as the Audio598376 applier, but the dialog removed is DIALOG_PROGRESS.
      this.activity.removeDialog(Audio598378.DIALOG_PROGRESS);
      Audio598378.clearTrackInfoTask(this.activity);
      // Here the analytics step runs before the fields are set.
      Audio598378.reportTrackInfoEvent(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio598378.scrollTrackInfoToTop(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(Audio598378.DIALOG_TRACK_INFO);
   }
}
