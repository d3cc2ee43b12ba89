/*
 * Reports the player type for remote tracks; the answer is STREAM whatever the context.
 */
package zenvilio.tini;

import android.content.Context;

/** How podcasts and remote tracks are played. */
public final class PodcastPreferences {
	/** Remote tracks are streamed, or played from the offline cache once kept there. */
	public static PlayerType getPlayerType(final Context context) {
		return PlayerType.STREAM;
	}
}
