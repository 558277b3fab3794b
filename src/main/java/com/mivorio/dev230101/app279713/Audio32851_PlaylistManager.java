/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the volatile field and in a private preferences file, so other components can poll progress
 * through readStatus and the is... helpers. The loaded or expanded playlist is kept in a static
 * field shared across service instances. Cancel requests are handled in onStartCommand on the main
 * thread, where they flag the in-flight loader and expander that the worker checks after its
 * blocking work.
 */
package com.mivorio.dev230101.app279713;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves the current playlist
 * on a separate worker thread and reports the results through local broadcasts.
 */
public class Audio32851_PlaylistManager extends IntentService {
	
	/**
	 * All request actions share this prefix, and the broadcast actions add a further "broadcast."
	 * segment to it.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev230101.app279713.Audio32851.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String PREFERENCES_KEY_STATUS = "STATUS";
	public static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev230101.app279713.PlaylistManager.extra.FILENAME";
	public static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app279713.PlaylistManager.extra.PLAYLIST_ID";
	public static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev230101.app279713.PlaylistManager.extra.FILES_RES_ID";
	public static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev230101.app279713.PlaylistManager.extra.TITLES_RES_ID";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev230101.app279713.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev230101.app279713.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String INTENT_EXTRA_STATUS = "com.mivorio.dev230101.app279713.PlaylistManager.extra.STATUS";
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev230101.app279713.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev230101.app279713.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, which still fits in an int, so the product cannot overflow
	 * before it widens to long.
	 */
	public static final long DEFAULT_MAX_AGE = 24 * 3600 * 1000;

	/**
	 * Static so the playlist outlives a single service instance; it is replaced by
	 * setCurrentPlaylist, which the two success broadcasts call.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Holds the Storage of whichever load or save ran last, so that onDestroy and a cancel request
	 * can flag it.
	 */
	private volatile Playlist.Storage playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	private LocalBroadcastManager broadcaster;

	/**
	 * Creates the service; the name is used for its worker thread.
	 */
	public Audio32851_PlaylistManager() {
		super("Audio32851_PlaylistManager");
	}

	public static final String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only
	 * applies when maxAge > 0.
	 */
	static final Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio32851_PlaylistManager.class);
		i.putExtra(INTENT_EXTRA_FILENAME, filename);
		i.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the preferences file that setStatus writes and returns UNKNOWN until a status has been
	 * stored. The stored string is always a name written by setStatus, so valueOf can map it back.
	 */
	static final PlaylistStatus readStatus(final ContextWrapper w) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences p = w.getSharedPreferences("com.mivorio.dev230101.app279713.Audio32851.PlaylistManager", MODE_PRIVATE);
		if (p != null) {
			if (p.contains(PREFERENCES_KEY_STATUS)) {
				s = PlaylistStatus.valueOf(p.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}
	
	static final boolean isExpanding(final ContextWrapper w) {
		return readStatus(w) == PlaylistStatus.EXPANDING;
	}
	
	static final boolean isLoadingOrExpanding(final ContextWrapper w) {
		PlaylistStatus s = readStatus(w); 
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}
	
	static final boolean isSavingOrExpanding(final ContextWrapper w) {
		PlaylistStatus s = readStatus(w); 
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onDestroy() {
		// While a save is running, its storage state is left untouched; otherwise a pending or
		// running load is marked CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			if ((playlistLoader.state == Playlist.Storage.State.PENDING) || (playlistLoader.state == Playlist.Storage.State.RUNNING)) {
				playlistLoader.state = Playlist.Storage.State.CANCELLED;
			}
		}

		if ((playlistExpander != null) && ((playlistExpander.state == Playlist.Expander.State.PENDING) || (playlistExpander.state == Playlist.Expander.State.RUNNING))) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// LOADING is stored before any work, so isLoadingOrExpanding already reports true
			// while the file is read.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// Without the extra, a day-old file counts as stale; createLoadIntent overrides
				// this with 0.
				long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if ((filename != null) && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAge);
					// Checked after the blocking load, because a cancel request may have flagged
					// the flag, loader or expander meanwhile from onStartCommand.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						// cancelled or replaced
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// wrap up and broadcast
						if (p != null) {
							broadcastLoadSuccessful(filename, p);
						} else {
							broadcastLoadError(filename);
						}
					}
				} else {
					// invalid filename parameter
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is stored first, so isExpanding and isSavingOrExpanding report it
				// while the arrays are read.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = getCurrentPlaylist();
				if (p != null) {
					Playlist pe = null;
					final String playlistId = p.id;
					
					// Each extra is a string-array resource id and reads as 0 when absent.
					int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// Example: an empty filename gives saveIt = false, while a null filename
					// passes this test and only depends on the boolean extra; savePlaylist then
					// rejects the null name and broadcasts ERROR_SAVING.
					final boolean saveIt = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						Resources r = getResources();
						if (r != null) {
							playlistExpander = new Playlist.Expander(p.id, p.title);
							if (playlistExpander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// carry the current playlist's state over to the expanded one
								playlistExpander.currentIndex = p.currentIndex;
								playlistExpander.repeat = p.repeat;
								playlistExpander.shuffle = p.shuffle;
								playlistExpander.position = p.position;
								pe = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							} else {
								pe = null;
							}
						} else {
							pe = null;
						}
					}

					// Checked after expand returns, because a cancel request can reach the
					// expander from the main thread during expansion.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						// cancelled or replaced
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else {
						// wrap up and broadcast
						if (pe != null) {
							// Order matters: the status becomes EXPANDED, AudioService is told,
							// and the broadcast stores pe as the current playlist before any save,
							// which then moves the status on to SAVING and SAVED.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(pe);
							broadcastExpandSuccessful(pe);
							if (saveIt) {
								savePlaylist(pe, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// current playlist not defined
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently stored in the static field; savePlaylist
				// reports ERROR_SAVING when it is null.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = getCurrentPlaylist();
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.Storage.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which flags the loader and expander again, and the
				// cancel intent still queued by super.onStartCommand does nothing in
				// onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Writes through a new Storage into an app-private file, moving its state from RUNNING to
	 * COMPLETED or FAILED. Any IOException, including one from flush or close, reaches the outer
	 * catch, which stores ERROR_SAVING and broadcasts the error.
	 */
	private void savePlaylist(Playlist p, final String filename) {
		if ((p != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.Storage(p);
			if (playlistLoader != null) {
				try {
					playlistLoader.state = Playlist.Storage.State.RUNNING;
					
					DataOutputStream dos = null;
					try {
						dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
						playlistLoader.write(dos);
						playlistLoader.state = Playlist.Storage.State.COMPLETED;
					} catch (IOException e) {
						playlistLoader.state = Playlist.Storage.State.FAILED;
						throw e;
					} finally {
						// The close sits in a nested finally, so the stream is closed even when
						// flush throws.
						if (dos != null) {
							try {
								dos.flush();
							} finally {
								dos.close();
							}
						}
					}

					// Reached only when the write, flush and close all succeeded.
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(INTENT_EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null when the load is cancelled, failed, not found, stale or hit an IOException, and
	 * the status records which case occurred. The caller then sends NOT_LOADED with that status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist p = null;
		playlistLoader = new Playlist.Storage();
		if (playlistLoader != null) {
			try {
				// Captured before the load, so the time spent reading does not add to the computed
				// age.
				final long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || (playlistLoader.state == Playlist.Storage.State.FAILED)) {
					// cancelled or failed while reading
				} else {
					// loaded successfully
					long age = timeNow - playlistLoader.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age
					// exceeds maxAge and the playlist is STALE. A timestamp in the future gives a
					// negative age and is also treated as stale.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which failure occurred; filename and playlist id are
		// added only when known.
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastLoadSuccessful(final String filename, Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is stored before sending, so receivers that call
			// getCurrentPlaylist see the new one.
			setCurrentPlaylist(p);
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, p.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastExpandSuccessful(Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist becomes the current one before receivers are notified.
			setCurrentPlaylist(p);
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, p.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastLoadError(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent after loadPlaylist has stored its final status, so the extra names the reason, such
		// as STALE or NOT_FOUND.
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void setStatus(final PlaylistStatus s) {
		status = s;
		SharedPreferences p = getSharedPreferences("com.mivorio.dev230101.app279713.Audio32851.PlaylistManager", MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(PREFERENCES_KEY_STATUS, s.name());
				// commit writes the status before it returns, so a readStatus call made after
				// setStatus returns sees the new status.
				e.commit();
			}
		}
	}

}
