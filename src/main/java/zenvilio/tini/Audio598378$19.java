package zenvilio.tini;

import android.widget.Toast;

final class Audio598378$19 implements Runnable {
   final Audio598378 activity;

   Audio598378$19(Audio598378 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // 1 is Toast.LENGTH_LONG, and dialog 3 is removed first.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
