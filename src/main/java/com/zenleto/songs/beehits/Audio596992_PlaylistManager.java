/*
 * An IntentService that loads, expands and saves playlists on its worker thread, chosen by the
 * intent action in onHandleIntent. Each step records a PlaylistStatus both in a field and in
 * private shared preferences. Other components can therefore check progress through the static
 * readStatus helpers, and they learn results through local broadcasts. The current playlist sits
 * in a static field: the loaded and expanded broadcasts set it, and EXPAND and SAVE read it.
 * CANCEL is caught in onStartCommand on the main thread, so it can flag a loader or expander that
 * the worker is still running, and it then stops the service.
 */
package com.zenleto.songs.beehits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.zenleto.songs.beehits.Playlist.PlaylistExpander;
import com.zenleto.songs.beehits.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio596992_PlaylistManager extends IntentService
{
	// simple flag to communicate with the playlist loader and/or expander to shut down
	private volatile boolean cancelRequested;

	/**
	 * Volatile because the main thread reads and cancels these in onStartCommand and onDestroy
	 * while the worker thread replaces them.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;

	/**
	 * Static, so the playlist outlives each service instance and the static getters can read it.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
	 * rely on it.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio596992_PlaylistManager() {
		super("Audio596992_PlaylistManager");
	}

	/**
	 * Sets a max age of 0, which loadPlaylist treats as no age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent("com.zenleto.songs.beehits.Audio596992.PlaylistManager.action.LOAD", null, context, Audio596992_PlaylistManager.class);
		result.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return result;
	}

	/**
	 * Loads the specified playlist into memory.
	 */

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		this.playlistLoader = new PlaylistLoader();

		if (this.playlistLoader != null) {
			try {
				// The time is taken before the load, so the age is measured against the start of
				// the load.
				final long now = System.currentTimeMillis();
				// reads the playlist file
				this.playlistLoader.load(this, filename);

				// checks to see that the load completed successfully
				if (!this.playlistLoader.isCancelled() && !(this.playlistLoader.state == PlaylistLoader.LoadState.FAILED)) {
					// Example: now 10000, file timestamp 4000 gives age 6000; with a max age of
					// 5000 the playlist is STALE.
					final long age = now - this.playlistLoader.timestamp;

					// A max age of 0 or less disables the check; with a limit, a negative age
					// (timestamp after now) also counts as stale.
					if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						final Playlist result = new Playlist(this.playlistLoader, this);
						this.setStatus(PlaylistStatus.FRESH);

						// hands the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(result);

						return result;
					} else {
						// A stale playlist is not handed on, and the method returns null.
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.playlistLoader.state == PlaylistLoader.LoadState.FAILED) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	/**
	 * Reads the status from preferences rather than from a service instance, so any context can
	 * call it even when the service is not running.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.zenleto.songs.beehits.Audio596992.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Must match the preferences name used by readStatus and persistStatus.
	 */
	public static String getPreferencesName() {
		return "com.zenleto.songs.beehits.Audio596992.PlaylistManager";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio596992_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the given file.
	 */

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			try {
				this.setStatus(PlaylistStatus.SAVING);
				this.playlistLoader = new PlaylistLoader(playlist);

				if (this.playlistLoader != null) {
					this.playlistLoader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				}

				return;
			} catch (IOException ioe) {
				// After the trace, control falls through to the ERROR_SAVING status and the error
				// broadcast.
				ioe.printStackTrace();
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Persists the status to its internal variable and also to shared preferences.
	 */

	private void setStatus(PlaylistStatus newStatus) {
		// The field and the preferences are updated together, so the error broadcasts and
		// readStatus report the same value.
		this.status = newStatus;
		this.persistStatus("STATUS", this.status);
	}

	/**
	 * Broadcasts a message that a playlist was saved successfully.
	 */

	private void broadcastPlaylistSaved(String filename) {
		Intent result = new Intent();
		result.setAction("com.zenleto.songs.beehits.Audio596992.PlaylistManager.broadcast.PLAYLIST_SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(result);
	}

	/**
	 * Persists the provided status to shared preferences under the given key.
	 */

	private void persistStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.zenleto.songs.beehits.Audio596992.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString(prefKey, status.name());
				// commit writes synchronously on the calling thread.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message from the playlist <code>Service</code>.
	 */

	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction("com.zenleto.songs.beehits.Audio596992.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at the time of the error so receivers can tell the cause.
		result.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.STATUS", this.status.name());

		if (null != filename) {
			result.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.FILENAME", filename);
		}

		if (null != playlistId) {
			result.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcaster.sendBroadcast(result);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not the live field of a running instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load is cancelled only when no save is running, because savePlaylist reuses the
		// playlistLoader field for its save.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.state == PlaylistLoader.LoadState.PENDING || this.playlistLoader.state == PlaylistLoader.LoadState.RUNNING)) {
			// cancel a load that is still in progress before quitting
			this.playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
		}

		if (this.playlistExpander != null && (this.playlistExpander.state == PlaylistExpander.ExpandState.PENDING || this.playlistExpander.state == PlaylistExpander.ExpandState.RUNNING)) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent sentIntent) {
		// intent should never be null, but you can never be too careful
		if (null != sentIntent) {
			final String action = sentIntent.getAction();

			if ("com.zenleto.songs.beehits.Audio596992.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = sentIntent.getStringExtra("com.zenleto.songs.beehits.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				final long maxAge = sentIntent.getLongExtra("com.zenleto.songs.beehits.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (null == filename || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename, maxAge);

					// A cancellation seen after the load overrides both a loaded playlist and a
					// failure.
					if (this.cancelRequested || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (playlist != null) {
							this.broadcastPlaylistLoaded(filename, playlist);
						} else {
							this.broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			} else if ("com.zenleto.songs.beehits.Audio596992.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist stored by an earlier load or expansion.
				Playlist playlist = Audio596992_PlaylistManager.currentPlaylist;

				if(null == playlist) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					// kept so that errors can still report the playlist id
					String playlistId = playlist.id;
					final int filesResId = sentIntent.getIntExtra("com.zenleto.songs.beehits.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = sentIntent.getIntExtra("com.zenleto.songs.beehits.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = sentIntent.getIntExtra("com.zenleto.songs.beehits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = sentIntent.getIntExtra("com.zenleto.songs.beehits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = sentIntent.getStringExtra("com.zenleto.songs.beehits.PlaylistManager.extra.FILENAME");
					// Saving requires the extra to be true and a non-empty filename.
					final boolean saveAfterExpanding = (!"".equals(filename) && sentIntent.getBooleanExtra("com.zenleto.songs.beehits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Resources resources = null;
					Playlist expanded = null;

					if(this.cancelRequested) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else if(null != playlist && (resources = this.getResources()) != null) {
						this.playlistExpander = new PlaylistExpander(playlist.id, playlist.name);

						if (this.playlistExpander != null) {
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] types = resources.getStringArray(trackTypesResId);

							// copy the playlist's details into the expander
							this.playlistExpander.title = playlist.title;
							this.playlistExpander.author = playlist.author;
							this.playlistExpander.description = playlist.description;
							this.playlistExpander.artwork = playlist.artwork;

							// The expander builds a new playlist from the four resource arrays,
							// and the copied title, author, description and artwork.
							expanded = this.playlistExpander.expand(filenames, titles, descriptions, types).toPlaylist();
						}
					}

					if(null != this.playlistExpander && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						if (null != expanded) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// notifies the audio service about the playlist that was expanded
							AudioService.onPlaylistExpanded(expanded);
							this.broadcastPlaylistExpanded(expanded);

							if (saveAfterExpanding) {
								// Saving runs only after the expansion has been announced; a
								// failed save sends its own error broadcast.
								this.savePlaylist(expanded, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				}
			} else if ("com.zenleto.songs.beehits.Audio596992.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// SAVE writes the static current playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(Audio596992_PlaylistManager.currentPlaylist, sentIntent.getStringExtra("com.zenleto.songs.beehits.PlaylistManager.extra.FILENAME"));
			} else if ("com.zenleto.songs.beehits.Audio596992.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (null != playlist) {
			Intent result = new Intent();
			result.setAction("com.zenleto.songs.beehits.Audio596992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			result.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is stored before sending, so receivers that call getCurrentPlaylist see
			// the new one.
			Audio596992_PlaylistManager.currentPlaylist = playlist;
			result.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			this.broadcaster.sendBroadcast(result);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent result = new Intent();
		result.setAction("com.zenleto.songs.beehits.Audio596992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The status holds the reason set by loadPlaylist, such as NOT_FOUND, STALE or
		// ERROR_LOADING.
		result.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.STATUS", this.status.name());
		result.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(result);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (null != playlist) {
			Intent result = new Intent();
			result.setAction("com.zenleto.songs.beehits.Audio596992.PlaylistManager.broadcast.PLAYLIST_LOADED");
			result.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending so receivers reading getCurrentPlaylist get the loaded
			// playlist.
			Audio596992_PlaylistManager.currentPlaylist = playlist;
			result.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.FILENAME", filename);
			result.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			this.broadcaster.sendBroadcast(result);
		}
	}

	@Override
	public int onStartCommand(Intent sentIntent, int flags, int startId) {
		if (null != sentIntent) {
			final String action = sentIntent.getAction();

			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker, so cancellation takes effect at once instead of waiting in the queue.
			if ("com.zenleto.songs.beehits.Audio596992.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelRequested = true;

				if (this.playlistLoader != null) {
					this.playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
				}

				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}

				// Stopping the service triggers onDestroy, which cancels any work still pending or
				// running.
				this.stopSelf();
			}
		}

		// The super call queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(sentIntent, flags, startId);
	}
}
