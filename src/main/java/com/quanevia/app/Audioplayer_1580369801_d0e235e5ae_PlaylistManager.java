/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. Every status change goes both to a
 * field and to a shared-preferences file, and static helpers read that file so other components
 * can ask what the manager is doing. The static currentPlaylist is shared across requests: a load
 * sets it, an expand reads it and replaces it with the expanded result, and a save writes it out.
 * A cancel request is handled on the main thread in onStartCommand, which flags the volatile
 * fileStore, expander and cancelled fields that the worker checks once its current step returns.
 */
package com.quanevia.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1580369801_d0e235e5ae_PlaylistManager extends IntentService {

	/**
	 * Ends with a dot so action names can be appended directly. It is also trimmed to form the
	 * preferences file name.
	 */
	private static final String ACTION_PREFIX = "com.quanevia.app.Audioplayer_1580369801_d0e235e5ae.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extras of both incoming requests and outgoing broadcasts use this prefix, which is separate
	 * from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.quanevia.app.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Every broadcast built from these actions also adds CATEGORY_DEFAULT, so receiver filters
	 * must accept that category.
	 */
	private interface Broadcast {
		String ACTION_PREFIX = "com.quanevia.app.Audioplayer_1580369801_d0e235e5ae.PlaylistManager.broadcast.";

		String PLAYLIST_LOADED = ACTION_PREFIX + "PLAYLIST_LOADED";
		String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
		String PLAYLIST_EXPANDED = ACTION_PREFIX + "PLAYLIST_EXPANDED";
		String PLAYLIST_SAVED = ACTION_PREFIX + "PLAYLIST_SAVED";
		String ERROR = ACTION_PREFIX + "ERROR";
	}

	private static final String STATUS_KEY = "STATUS";
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The trailing dot is stripped, so "...PlaylistManager." becomes "...PlaylistManager".
	 */
	private static final String STATUS_SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	/**
	 * Static so it outlives this service instance: an expand or save handled by a later instance
	 * reads the playlist a previous load stored here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the operation in progress so the main-thread cancel path and onDestroy can flag it.
	 */
	private volatile Playlist.PlaylistFile fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared, so every later request handled by this
	 * instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1580369801_d0e235e5ae_PlaylistManager() {
		super("Audioplayer_1580369801_d0e235e5ae_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a file
	 * of any age. Without the extra, the default is one day.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580369801_d0e235e5ae_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only on a fresh, successful load. In every other case it returns null,
	 * and the status set here says why. fileStore is replaced first so that a cancel targets this
	 * read.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistFile();
		try {
			// Taken before the read, so time spent loading does not count toward the playlist's
			// age.
			long now = System.currentTimeMillis();
			fileStore.load(this, playlistFilename);

			// Cancellation returns null here without setting a new status; the caller checks for
			// cancellation. A load error sets ERROR_LOADING.
			if (fileStore.isCancelled()) {
				// Cancelled while loading
			} else if (fileStore.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			} else {
				long playlistAge = now - fileStore.timestamp;
				// With a max age of 86400000 ms, a file stamped 90000000 ms ago is STALE. A
				// negative age, meaning a timestamp in the future, is also STALE.
				if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = fileStore.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must come first.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN if no status has ever been written. A stored value must be a PlaylistStatus
	 * name, or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the same file that saveStatus writes, so the result is the last status any
		// instance stored, even after that instance has stopped.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Lets other components install a playlist for later expand or save requests.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
	 * with no playlist id.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing fileStore lets onDestroy see the save in progress. onDestroy leaves it alone
		// while the status is SAVING.
		fileStore = new Playlist.PlaylistFile(playlist);

		try {
			fileStore.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(playlistFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * The field is set first because broadcastError reads it for the STATUS extra.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(Broadcast.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, so the status is stored before the worker moves on.
				editor.commit();
			}
		}
	}

	/**
	 * These helpers need only a context, not a running service, because they read the stored
	 * status.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sends the current status name, so callers must call setStatus before calling this. A null
	 * filename or id is simply left out.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Broadcast.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this being set before any request is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels an active read or write unless the status is SAVING, so a save is allowed to run
		// to completion.
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isReading() || fileStore.isWriting())) {
			fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy, so cancellation takes effect
		// immediately instead of waiting in the queue. The intent still goes to super, and
		// onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms is one day. createLoadIntent always supplies 0 instead.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			Playlist loadedPlaylist;
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
			} else {
				// Load playlist from storage
				loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);
				// Checked before the result because a cancelled load also returns null, which
				// would otherwise be reported as PLAYLIST_NOT_LOADED.
				if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				} else if (loadedPlaylist == null) {
					Intent i = new Intent();
					i.setAction(Broadcast.PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING, depending on where
					// loading stopped.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, playlistFilename);
					localBroadcastManager.sendBroadcast(i);
				} else {
					if (loadedPlaylist != null) {
						Intent i = new Intent();
						i.setAction(Broadcast.PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only when the load succeeds.
						currentPlaylist = loadedPlaylist;
						i.putExtra(EXTRA_FILENAME, playlistFilename);
						i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						localBroadcastManager.sendBroadcast(i);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy keeps this expansion working on one playlist even if setCurrentPlaylist
			// runs meanwhile.
			Playlist unexpandedPlaylist = currentPlaylist;
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String expandingPlaylistId = unexpandedPlaylist.id;

			// Each resource id defaults to 0 when its extra is absent.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test, and savePlaylist then ends with
			// ERROR_SAVING.
			boolean shouldSaveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;
			if (cancelled) {
				// Cancelled before expanding
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					// Kept in a field so the cancel path and onDestroy can reach it while it runs.
					expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);

					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.folder = unexpandedPlaylist.folder;
						expander.author = unexpandedPlaylist.author;
						expander.description = unexpandedPlaylist.description;
						expander.type = unexpandedPlaylist.type;
						// The four arrays are passed in together as parallel track data.
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancelled expander is reported as cancelled even if build returned a playlist.
			if (expander != null && expander.isCancelled()) {
				// Cancelled while expanding
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandingPlaylistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast and before any save.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent i = new Intent();
					i.setAction(Broadcast.PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(i);
				}

				if (shouldSaveAfterExpanding){
					// After the EXPANDED broadcast, the status ends as SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, playlistFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, expandingPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or replaces it at once with ERROR_SAVING if there is
			// no current playlist or no filename.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}
}
