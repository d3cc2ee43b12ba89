package zenvilio.tini;

import android.widget.Toast;

final class Audio598374_TrackInfoErrorNotifier implements Runnable {
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio598374 activity;

	Audio598374_TrackInfoErrorNotifier(Audio598374 activity) {
		this.activity = activity;
	}

}
