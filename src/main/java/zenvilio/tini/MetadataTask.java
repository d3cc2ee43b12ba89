package zenvilio.tini;

import android.os.AsyncTask;

/** A background fetch of a track's details for the track info dialog. */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
}
