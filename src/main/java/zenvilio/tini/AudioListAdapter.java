/*
 * Binds each playlist position to a row that shows the title and description, and marks the
 * current track as activated. Taps and long presses ask getAdapterPosition at the moment they
 * happen, so they name the row's present position. The row menu takes the screen's entries first.
 * Then, for a valid position, it adds play controls chosen from the playlist's playerState and
 * offline entries chosen from the track's entry in the service's cache file.
 */
package zenvilio.tini;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen. A tap goes to the screen's ItemClickListener; a long press opens
 * the row menu: the screen adds its entries, and the row adds the play and offline ones that fit
 * the track's state (groups 11 to 19; the item id is the row position).
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutId;
	/**
	 * Null means the adapter shows no rows; setPlaylist swaps the playlist and redraws.
	 */
	private Playlist playlist;

	public AudioListAdapter(final Context context, final ItemClickListener clickListener,
			final ContextMenuListener menuListener, final Playlist playlist, final int rowLayoutId) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, since the whole list may have changed.
		notifyDataSetChanged();
	}

	public Object getItem(final int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(final RowHolder holder, final int position) {
		// playlist can't be null here: binding is only reached for positions that getItemCount
		// counts, and that count is zero without a playlist.
		final AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Activation is set only at bind time, so rows need rebinding when the current index
		// moves.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	/** The play entries follow the player's state; the offline ones, the track's cache entry. */
	void addRowEntries(final ContextMenu menu, final int position) {
		final AudioItem item = playlist.getItem(position);
		final boolean current = playlist.isCurrentIndex(position);
		final AudioService.PlaybackState state = playlist.playerState;
		// For the current row, Paused gives Resume and Stop, Playing gives Pause and Stop,
		// Preparing gives only Stop, and Stopped gives Play. Every other row gets Play alone.
		if (current && state == AudioService.PlaybackState.Paused) {
			menu.add(15, position, 0, R.string.audio_context_menu_resume);
		} else if (!current || state == AudioService.PlaybackState.Stopped) {
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		if (current && state == AudioService.PlaybackState.Playing) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		}
		if (current && state != AudioService.PlaybackState.Stopped) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		// Assets, live streams and items without an http uri get no offline entries.
		if (item == null || !item.isDownloadable() || item.trackType.isLiveStream()) return;
		final AudioCacheMap cache = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
		final CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
		// A download that is queued or running offers only Cancel. A cached file offers Start over
		// and Delete. Otherwise the two download choices appear.
		if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		} else if (cached.cached) {
			menu.add(18, position, 0, R.string.audio_context_menu_start_over);
			menu.add(19, position, 0, R.string.audio_context_menu_delete);
		} else {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
	}

	final class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(final View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
			// updating, and the listener receives it unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info) {
			final int position = getAdapterPosition();
			// The screen's entries are added even for an invalid position; only the row's own
			// entries need a valid index.
			menuListener.onCreateItemContextMenu(menu, position);
			if (playlist != null && playlist.isValidIndex(position)) {
				addRowEntries(menu, position);
			}
		}
	}
}
