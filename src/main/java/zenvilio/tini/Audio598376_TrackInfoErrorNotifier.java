/*
 * Runnable that closes the getting-track-info dialog of Audio598376, then shows a long toast
 * saying track info could not be fetched.
 */
package zenvilio.tini;

import android.widget.Toast;

final class Audio598376_TrackInfoErrorNotifier implements Runnable {
    final Audio598376 activity;

    Audio598376_TrackInfoErrorNotifier(Audio598376 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio598376.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
