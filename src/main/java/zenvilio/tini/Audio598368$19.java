package zenvilio.tini;

import android.widget.Toast;

final class Audio598368$19 implements Runnable {
    final Audio598368 owner;

    Audio598368$19(Audio598368 owner) {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // The owner is the Context for the toast, and dialog 3 is removed first.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
        return;
    }

}
