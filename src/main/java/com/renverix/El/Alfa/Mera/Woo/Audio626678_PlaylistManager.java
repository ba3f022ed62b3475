package com.renverix.El.Alfa.Mera.Woo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a worker thread. Status is persisted in preferences so
 * readStatus works even after the service has stopped.
 */
public class Audio626678_PlaylistManager extends IntentService {
	public static final String BROADCAST_ACTION_PREFIX = "com.renverix.El.Alfa.Mera.Woo.Audio626678.PlaylistManager.broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	public static final String EXTRA_FILENAME = "com.renverix.El.Alfa.Mera.Woo.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.renverix.El.Alfa.Mera.Woo.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.renverix.El.Alfa.Mera.Woo.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renverix.El.Alfa.Mera.Woo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renverix.El.Alfa.Mera.Woo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renverix.El.Alfa.Mera.Woo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.renverix.El.Alfa.Mera.Woo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.renverix.El.Alfa.Mera.Woo.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.renverix.El.Alfa.Mera.Woo.PlaylistManager.extra.STATUS";
	
	private static final String ACTION_LOAD = "com.renverix.El.Alfa.Mera.Woo.Audio626678.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.renverix.El.Alfa.Mera.Woo.Audio626678.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.renverix.El.Alfa.Mera.Woo.Audio626678.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.renverix.El.Alfa.Mera.Woo.Audio626678.PlaylistManager.action.CANCEL";
	
	private static final String PREFS_NAME = "com.renverix.El.Alfa.Mera.Woo.Audio626678.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * One day. This applies only when a load intent lacks the extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives any single service instance.
	 */
	private static Playlist currentPlaylist = null;


	/**
	 * Creates an Audio626678_PlaylistManager intent to load a playlist from a file.
	 * @param p_context This application's context.
	 * @param p_filename The local path of the playlist file to load.
	 * @return An intent that can be used to start this service to load the specified playlist file.
	 */
	static Intent createLoadIntent(Context p_context, String p_filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, p_context, Audio626678_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, p_filename);
		// A value of 0 disables the age check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;		
	}
	

	/**
	 * Constructs an Audio626678_PlaylistManager object.
	 */
	public Audio626678_PlaylistManager() {
		super("Audio626678_PlaylistManager");
	}
	

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A write in progress is left alone while status is SAVING, so the save can finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) { 
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	

	/**
	 * Loads a playlist from a file.
	 * @param p_filename The local path of the playlist file to load.
	 * @param p_maxAgeMillisecs Maximum age of the playlist in milliseconds.
	 * @return The loaded playlist or <b>null</b> if it could not be loaded or is too old.
	 */
	private Playlist loadPlaylist(String p_filename, long p_maxAgeMillisecs) {
		Playlist playlist = null;
		long ageMillisecs;
		
		// Stored in the field before reading so a cancel from onStartCommand can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is the time before the read minus the stored timestamp. A negative age
				// (timestamp in the future) counts as stale unless the limit is 0 or less.
				ageMillisecs = System.currentTimeMillis();
				loader.read(this, p_filename);
				// A cancelled read returns null and leaves status unchanged, normally still LOADING.
				// A failed read returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					ageMillisecs = ageMillisecs-loader.timestamp;
					if (p_maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= p_maxAgeMillisecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}		
					else {
						setStatus(PlaylistStatus.STALE);
					} 
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file reports NOT_FOUND without a stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		return playlist;
	}
	

	/**
	 * Sets the current playlist.
	 * @param p_playlist The playlist to make current. 
	 */
	static void setCurrentPlaylist(Playlist p_playlist) {
		currentPlaylist = p_playlist;
	}


	/**
	 * Saves a playlist to a file.
	 * @param p_playlist The playlist to save.
	 * @param p_filename The local path to save the playlist file.
	 */
	private void savePlaylist(Playlist p_playlist, String p_filename) {
		// A null playlist, or a null or empty filename, skips writing and ends in ERROR_SAVING.
		if (p_playlist != null && p_filename != null && !"".equals(p_filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p_playlist);
			if (loader != null) {
				try {
					loader.write(this, p_filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(p_filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		// Reached on bad input or an IOException. Success returns early above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(p_filename, null);
	}
	

	/**
	 * Sets the status of the playlist manager and saves it in the preferences.
	 * @param p_status The current status.
	 */
	private void setStatus(PlaylistStatus p_status) {
		status = p_status;
		// commit writes synchronously, so the new status is readable as soon as this returns.
		putStatusPref(PREF_STATUS, status);
	}
	

	/**
	 * Sends a local broadcast that the playlist has been saved.
	 * @param p_filename The local path of the playlist file.
	 */
	private void broadcastPlaylistSaved(String p_filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, p_filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	

	/**
	 * Saves the specified playlist manager status in the preferences.
	 * @param p_prefKey A preference key.
	 * @param p_status A playlist manager status.
	 */
	private void putStatusPref(String p_prefKey, PlaylistStatus p_status) {
		final SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(p_prefKey, p_status.name());
				editor.commit();
			}
		}
	}
	

	/**
	 * Sends a local broadcast that an error has occurred. 
	 * @param p_filename The local path of the playlist file if available, <b>null</b> otherwise.
	 * @param p_playlistId The ID of the loaded/expanded playlist if available, <b>null</b> otherwise.
	 */
	private void broadcastError(String p_filename, String p_playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (p_filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, p_filename);
		}
		if (p_playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p_playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	

	/**
	 * Gets the current playlist.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Reads the status of the playlist manager from the preferences.
	 * @param p_ctx This application's or activity's context.
	 * @return The status of the playlist manager.
	 */
	static PlaylistStatus readStatus(ContextWrapper p_ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = p_ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}	


	/**
	 * Checks whether the service is expanding or has been expanding before being stopped.
	 * @param p_ctx This application's or activity's context.
	 * @return <b>True</b> if the service is expanding or has been expanding before being stopped, <b>false</b> otherwise.
	 */
	static boolean isExpanding(ContextWrapper p_ctx) {
		return (readStatus(p_ctx) == PlaylistStatus.EXPANDING);
	}


	/**
	 * Checks whether the service is loading or has been loading before being stopped.
	 * @param p_ctx This application's or activity's context.
	 * @return <b>True</b> if the service is loading or has been loading before being stopped, <b>false</b> otherwise.
	 */
	static boolean isLoading(ContextWrapper p_ctx) {
		final PlaylistStatus status = readStatus(p_ctx);
		// EXPANDING counts as both loading and saving, because an expand may end with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Checks whether the service is saving or has been saving before being stopped.
	 * @param p_ctx This application's or activity's context.
	 * @return <b>True</b> if the service is saving or has been saving before being stopped, <b>false</b> otherwise.
	 */
	static boolean isSaving(ContextWrapper p_ctx) {
		final PlaylistStatus status = readStatus(p_ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent p_intent) {
		String action, playlistId = null, existingPlaylistId = null, filename = null;
		
		// A null intent is ignored and status is left unchanged.
		if (p_intent == null) {
			return;
		}
		action = p_intent.getAction();		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = p_intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = p_intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, playlistId);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// If a cancel arrived during the load, the result is discarded and reported as
			// CANCELLED_LOADING.
			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
				if (playlist != null) {
					playlistId = playlist.id;
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}      
				else {
					// The status extra carries NOT_FOUND, STALE or ERROR_LOADING.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} 
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist existingPlaylist = getCurrentPlaylist();
			if (existingPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			existingPlaylistId = existingPlaylist.id;
			// All four array ids are needed. Id 0 is not a valid resource, and getStringArray
			// throws Resources.NotFoundException for it.
			final int filesResId = p_intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = p_intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = p_intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = p_intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = p_intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename is null, not "", so a save can still be requested; savePlaylist
			// then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && p_intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (cancelled) {
				// reported as cancelled here only; no playlist was built
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, existingPlaylistId);
			}
			else {
				final Resources res = getResources();
				if (res != null) {
					// Stored in the field first so a cancel from onStartCommand can reach it.
					expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
					if (expander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.creator = existingPlaylist.creator;
						expander.annotation = existingPlaylist.annotation;
						expander.info = existingPlaylist.info;
						expander.image = existingPlaylist.image;
						playlist = expander.expand(files, titles, descriptions, trackTypes).getResult();
					}
				}
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, existingPlaylistId);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.playlistExpanded(playlist);
				if (playlist != null) {
					playlistId = playlist.id;
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving happens only after a successful expand. Status then moves through SAVING
				// to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else if (!cancelled) {  
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, existingPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			filename = p_intent.getStringExtra(EXTRA_FILENAME);
			// Saves the static current playlist. If it is null, the result is ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), filename);			
		}
		else if (ACTION_CANCEL.equals(action)) {
		}
	}
	

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent p_intent, int p_flags, int p_startId) {
		// Cancel is handled here on the main thread because onHandleIntent would queue it behind
		// the running job. The intent is still passed to super and later handled as a no-op.
		if (p_intent != null) {
			final String action = p_intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(p_intent, p_flags, p_startId);
	}
	

	/**
	 * Gets the prefix of the actions sent by this service. 
	 * @return The prefix of the actions sent by this service.
	 */
	public static String getActionPrefix() {
		// Shorter than BROADCAST_ACTION_PREFIX, so it matches both the ".action." and
		// ".broadcast." names.
		return "com.renverix.El.Alfa.Mera.Woo.Audio626678.PlaylistManager.";
	}
	
	
}
