package zenvilio.tini;

import android.widget.Toast;

final class Audio598374$19 implements Runnable {
	@Override
	public final void run() {
		activity.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio598374 activity;

	Audio598374$19(Audio598374 activity) {
		super();
		this.activity = activity;
	}

}
