/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package zenvilio.tini;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {

	final Audio598312 outer;

	TrackInfoErrorNotifier(Audio598312 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
