/*
 * Loads a playlist from a named store, builds ("expands") a playlist from string-array resources
 * using the current playlist as a template, and saves the current playlist, reporting each outcome
 * through local broadcasts. Work intents run one at a time on the worker thread in onHandleIntent,
 * while a cancel intent is seen first in onStartCommand on the main thread, where it raises the
 * volatile cancelled flag and cancels any store or builder in flight. The static currentPlaylist
 * links the steps: a successful load or expansion sets it, expansion reads it as its template, and
 * save writes it out. Every status change is also persisted to private shared preferences, so the
 * static helpers can read progress from any context.
 */
package com.garlevel.abdulwadood.hanif;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio452577_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and the static accessors; set when a load or expansion is broadcast
	 * as successful or through setCurrentPlaylist, read as the template for ACTION_EXPAND and as
	 * the source for ACTION_SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The four volatile fields are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread; status is also the value sent in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Prefix for action and broadcast names only; the extras use a different, shorter prefix, so
	 * callers must use the constants rather than rebuild names.
	 */
	public static String getPrefix() {
		return "com.garlevel.abdulwadood.hanif.Audio452577.PlaylistManager.";
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// LIFECYCLE METHODS
	//
	///////////////////////////////////////////////////////////////////////////////////////////
	
	public Audio452577_PlaylistManager() {
		super("Audio452577_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before any intent is handled, because every broadcast helper sends through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// Any pending jobs are terminated
	@Override public void onDestroy() {
		// A load or save in progress is marked cancelled unless the status is SAVING, so a save
		// this service started is left untouched at teardown.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistStore.State.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			// playlistId is always null here, so error broadcasts from a load carry only the
			// filename.
			final String filename = intent.getStringExtra(EXTRA_FILENAME),
					     playlistId = null;
			
			// Without the extra the limit is 1000*60*60*24 = 86,400,000 ms, one day;
			// createLoadIntent sends 0, which turns the age check off.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
						
			final Playlist playlist;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, playlistId);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Cancellation outranks a result: a playlist loaded just before a cancel is not made
			// current and no loaded broadcast goes out.
			if (cancelled || loader != null && loader.isCancelled() || this.expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, playlistId);
				return;
			} else if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				// A null playlist without cancellation carries the status name (NOT_FOUND, STALE,
				// ERROR_LOADING, or still LOADING if the store failed), letting receivers tell the
				// reasons apart.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// The template comes from the static current playlist, so a load or setCurrentPlaylist
			// must come before an expand.
			Playlist template = Audio452577_PlaylistManager.currentPlaylist,
					 playlist = null;
			if (template == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = template.id;
			
			// Each ID defaults to 0 when its extra is missing; 0 is never a valid resource ID, so
			// callers must supply all four.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					   titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					   descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					   trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean autosave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// Once cancelled, no expansion takes place and the playlist stays null
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (template != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// Kept in a field so onStartCommand or onDestroy can cancel it while tracks
					// are being added.
					expander = new Playlist.PlaylistBuilder(template.id, template.title);
					
					if (expander != null) {
						String[]   files = resources.getStringArray(filesResId),
								titles = resources.getStringArray(titlesResId),
								descriptions = resources.getStringArray(descriptionsResId),
								trackTypes = resources.getStringArray(trackTypesResId);
						
						Playlist.PlaylistBuilder builder = this.expander;
						// Copying the template's storage settings keeps the expanded playlist in
						// the same folder with the same prefix, extension and flags.
						builder.storeName = template.folder;
						builder.prefix = template.prefix;
						builder.extension = template.extension;
						builder.flags = template.flags;
						
						playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// The builder's own cancelled state outranks a built playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlist != null) {
				// Order: record EXPANDED, notify AudioService, broadcast (which replaces
				// currentPlaylist), then save, so an autosave writes the new playlist.
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null)
					broadcastPlaylistExpanded(playlist);
				
				if (autosave)
					savePlaylist(playlist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds at this moment; null gives ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			final Playlist playlist = Audio452577_PlaylistManager.currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, even while the worker is busy, so
		// a cancel takes effect at once instead of waiting in the queue.
		if (intent != null) {	
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistStore.State.CANCELLED;
				if (expander != null) expander.cancel();
				
				stopSelf();
			}
		}
		
		// Passing every intent on queues it for onHandleIntent, including cancels, which do
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// ACTIONS: The actions received by this service
	//
	///////////////////////////////////////////////////////////////////////////////////////////
	
	private static final String	ACTION_LOAD = getPrefix()+"action.LOAD",
								ACTION_EXPAND = getPrefix()+"action.EXPAND",
								ACTION_SAVE = getPrefix()+"action.SAVE",
								ACTION_CANCEL = getPrefix()+"action.CANCEL";
	
	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// BROADCASTED ACTIONS: The broadcasts that main listeners have to subscribe to in order to receive event callbacks
	//
	///////////////////////////////////////////////////////////////////////////////////////////
	
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()+"broadcast.PLAYLIST_NOT_LOADED",
								BROADCAST_PLAYLIST_LOADED = getPrefix()+"broadcast.PLAYLIST_LOADED",
								BROADCAST_PLAYLIST_EXPANDED = getPrefix()+"broadcast.PLAYLIST_EXPANDED",
								BROADCAST_PLAYLIST_SAVED = getPrefix()+"broadcast.PLAYLIST_SAVED",
								BROADCAST_ERROR = getPrefix()+"broadcast.ERROR";

	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// EXTRA DATA: The data transmitted in extras in intents sent both to and from this class
	//
	///////////////////////////////////////////////////////////////////////////////////////////
		
	private static final String	EXTRA_STATUS = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.STATUS",
								EXTRA_MAX_AGE_MILLISECS = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.MAX_AGE_MILLISECS",
								EXTRA_FILES_RES_ID = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILES_RES_ID",
								EXTRA_TITLES_RES_ID = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.TITLES_RES_ID",
								EXTRA_DESCRIPTIONS_RES_ID = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								EXTRA_TRACK_TYPES_RES_ID = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								EXTRA_FILENAME = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME",
								EXTRA_SAVE_AFTER_EXPANDING = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								EXTRA_PLAYLIST_ID = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.PLAYLIST_ID";

	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// MISCELLANEOUS
	//
	///////////////////////////////////////////////////////////////////////////////////////////
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends with ERROR_SAVING and an error
		// broadcast, before any store is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Each save gets a new store wrapping the playlist; putting it in the field lets onDestroy
		// see it.
		loader = new Playlist.PlaylistStore(playlist);
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException exc) {
			exc.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns a playlist only when the store loads and is fresh enough; otherwise null, with the
	 * status telling why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistStore();
		
		if (loader == null) return playlist;
		
		try {
			// Taken before loading, so the age is measured from the start of the load.
			final long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			// If the load was cancelled or failed, the result is null and the status
			// stays LOADING.
			if (loader.isCancelled() || loader.hasFailed()) return playlist;
			
			final long ageMillis = now - loader.lastModified;
			// With maxAgeMillis 86,400,000 and a store modified 90,000,000 ms ago, ageMillis
			// exceeds the limit and the result is STALE and null; a modification time after now
			// gives a negative age, also STALE, unless maxAgeMillis <= 0 accepts every age.
			if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
				playlist = loader.toPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told here, before the caller checks for cancellation.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		}
		catch (FileNotFoundException exc) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException exc) {
			exc.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) return;

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Set before sending so receivers that call getCurrentPlaylist see the new playlist.
		Audio452577_PlaylistManager.currentPlaylist = playlist;
		
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * No null check here; playlist must be non-null because its id is read.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		Audio452577_PlaylistManager.currentPlaylist = playlist;
		
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Every error broadcast carries the current status name; filename and playlist ID are
		// added only when non-null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so readStatus in another component sees the new value
		// right away; the file name and "STATUS" key must match readStatus.
		SharedPreferences preferences = getSharedPreferences("com.garlevel.abdulwadood.hanif.Audio452577.PlaylistManager", MODE_PRIVATE);
		if (preferences == null) return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;
		
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio452577_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 makes loadPlaylist accept a stored playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// STATIC METHODS
	//
	///////////////////////////////////////////////////////////////////////////////////////////
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if
		// the stored text is not a PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.garlevel.abdulwadood.hanif.Audio452577.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status, so they report the last status recorded, even
		// after the service has stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio452577_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio452577_PlaylistManager.currentPlaylist = playlist;
	}

}
