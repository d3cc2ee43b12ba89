package zenvilio.tini;

final class Audio598378$17 implements TrackInfoCallback {
   final Audio598378 activity;
   final AudioItem item;

   Audio598378$17(Audio598378 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed and progress stopped before dialog 2 opens with the fields set below.
      this.activity.removeDialog(3);
      Audio598378.stopProgress(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // A null info blanks artist, album and year. The shoutcast field is blanked in either case.
      if(info != null) {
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
      Audio598378.updateTrackInfo(this.activity);
      this.activity.showingTrackInfo = true;
      Audio598378.refreshViews(this.activity);
      this.activity.showDialog(2);
   }
}
