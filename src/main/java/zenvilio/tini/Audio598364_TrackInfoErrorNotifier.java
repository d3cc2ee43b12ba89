package zenvilio.tini;

import android.widget.Toast;

final class Audio598364_TrackInfoErrorNotifier implements Runnable {
    final Audio598364 owner;

    Audio598364_TrackInfoErrorNotifier(Audio598364 owner) {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // The owner is the Context for the toast, and dialog 3 is removed first.
        owner.removeDialog(Audio598364.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
