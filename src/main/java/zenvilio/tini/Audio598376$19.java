package zenvilio.tini;

import android.widget.Toast;

final class Audio598376$19 implements Runnable {
    final zenvilio.tini.Audio598376 activity;

    Audio598376$19(zenvilio.tini.Audio598376 activity1)
    {
        activity = activity1;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
