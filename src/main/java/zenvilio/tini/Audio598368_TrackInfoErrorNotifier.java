package zenvilio.tini;

import android.widget.Toast;

final class Audio598368_TrackInfoErrorNotifier implements Runnable {
    final Audio598368 owner;

    Audio598368_TrackInfoErrorNotifier(Audio598368 owner) {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // The owner is the Context for the toast, and dialog 3 is removed first.
        owner.removeDialog(Audio598368.TRACK_INFO_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
