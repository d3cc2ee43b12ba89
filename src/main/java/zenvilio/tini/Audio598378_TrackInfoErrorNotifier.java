/*
 * Runnable for Audio598378 that takes down the progress dialog and shows a long toast saying track
 * info could not be fetched, leaving the track-info fields untouched.
 */
package zenvilio.tini;

import android.widget.Toast;

final class Audio598378_TrackInfoErrorNotifier implements Runnable {
   final Audio598378 activity;

   Audio598378_TrackInfoErrorNotifier(Audio598378 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(Audio598378.DIALOG_PROGRESS);
      // The progress dialog is removed first.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
