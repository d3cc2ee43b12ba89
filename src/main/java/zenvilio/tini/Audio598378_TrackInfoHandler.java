/*
 * Callback that takes the fetched TrackInfo for one AudioItem and loads it into Audio598378's
 * track-info fields, with title and description from the item and the rest from info or blanks.
 * The event is reported only after all fields and the showing flag are set, so it runs just before
 * the track-info dialog opens.
 */
package zenvilio.tini;

final class Audio598378_TrackInfoHandler implements TrackInfoCallback {
   final Audio598378 activity;
   final AudioItem item;

   Audio598378_TrackInfoHandler(Audio598378 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed and progress stopped before dialog 2 opens with the fields set below.
      this.activity.removeDialog(Audio598378.DIALOG_PROGRESS);
      Audio598378.clearTrackInfoTask(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // A null info blanks artist, album and year. The shoutcast field is blanked in either case.
      if(info != null) {
         // A non-null info passes its fields through as they are, null ones included.
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio598378.scrollTrackInfoToTop(this.activity);
      this.activity.showingTrackInfo = true;
      Audio598378.reportTrackInfoEvent(this.activity);
      this.activity.showDialog(Audio598378.DIALOG_TRACK_INFO);
   }
}
