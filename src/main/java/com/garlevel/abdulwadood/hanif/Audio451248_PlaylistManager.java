/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Results go out as local broadcasts, and a status is kept in a field and copied into
 * SharedPreferences so activities can poll it through readStatus and the is* helpers. The static
 * loadedPlaylist carries state between requests: a load sets it, an expand reads and replaces it,
 * and a save writes it out, so an expand or save needs a successful load first. Cancel requests
 * are caught in onStartCommand on the main thread, which flags the loader and expander that the
 * worker is using.
 */
package com.garlevel.abdulwadood.hanif;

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

public class Audio451248_PlaylistManager extends IntentService
{
	/**
	 * getActionPrefix is a static method returning a literal, so it can be called from these
	 * static initializers regardless of field order.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
		
	public static final String EXTRA_FILENAME = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILES_RES_ID = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and all of them touch these fields.
	 */
	private volatile PlaylistStatus	status					= PlaylistStatus.UNKNOWN;
	/**
	 * Set only by an ACTION_CANCEL in onStartCommand; once set, later load and expand requests
	 * handled by this instance report cancellation.
	 */
	private volatile boolean		cancelled;
	private volatile Playlist.PlaylistStore	loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager	broadcastManager;
	/**
	 * Static, so the playlist outlives a single service instance for as long as the process lives,
	 * and activities read it through getLoadedPlaylist.
	 */
	private static Playlist			loadedPlaylist;
	
	public Audio451248_PlaylistManager()
	{
		super("Audio451248_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylistFile; without this extra,
	 * onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio451248_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}
	
	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an IOException.
	 * On cancellation or failure the status is left as the caller set it, and onHandleIntent tells
	 * these cases apart.
	 */
	private Playlist loadPlaylistFile(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// Kept in a field so onStartCommand and onDestroy can mark it CANCELLED while load is
		// still running.
		this.loader = new Playlist.PlaylistStore();
		if (this.loader != null)
		{
			try
			{
				final long attemptTimestamp = System.currentTimeMillis();
				this.loader.load(this, filename);
				// Playlist may be cancelled by destruction of the service at this point
				if (this.loader.isCancelled() || this.loader.hasFailed())
					return null;
				
				// For example, with maxAgeMillis of one day (86400000) and a file modified two
				// days ago, fileAge is about 172800000, which is over the limit, so the result is
				// STALE. A negative age, meaning a modification time after the attempt, is also
				// STALE.
				final long fileAge = attemptTimestamp - this.loader.lastModified;
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
				playlist = this.loader.toPlaylist(this);			
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A missing key gives UNKNOWN. valueOf would throw for a string that is not a constant name,
	 * and setStatus writes only name().
	 */
	static PlaylistStatus readStatus(final ContextWrapper activity)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// This preference file name must match the one in setStatus, or readers would always see
		// UNKNOWN.
		final SharedPreferences prefs = activity.getSharedPreferences("com.garlevel.abdulwadood.hanif.Audio451248.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return "com.garlevel.abdulwadood.hanif.Audio451248.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, or an IOException, ends with ERROR_SAVING and an error broadcast.
	 * Success sends PLAYLIST_SAVED with the filename and returns early to skip that error path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistStore(playlist);
			if (this.loader == null)
				return;
			
			try
			{
				this.loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				final Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				
				this.broadcastManager.sendBroadcast(intent);
				
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.garlevel.abdulwadood.hanif.Audio451248.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers must set the failure status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		this.broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper activity)
	{
		return readStatus(activity) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so an activity can check them
	 * without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper activity)
	{
		final PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper activity)
	{
		final PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class uses this manager, and onCreate runs before any intent is
		// handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader is left to finish so the file is not cut off. Otherwise a
		// loader that is loading or saving is marked CANCELLED, and an expander that is running or
		// pending is cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
				this.loader.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Some tasks that this IntentService can perform
	 * 
	 * @param intent
	 *            Intent, which should contain one of the provided actions
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			// An intent built without EXTRA_MAX_AGE_MILLISECS allows a file up to one day old;
			// createLoadIntent passes 0, which allows any age.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				final Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
				// Cancellation is checked before the null result, so a cancelled load is reported
				// as CANCELLED_LOADING through broadcast.ERROR rather than as PLAYLIST_NOT_LOADED.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null)
				{
					// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart. After a failure with no cancellation it is still LOADING.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
				else
				{
					if (playlist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast is sent, so a receiver calling
						// getLoadedPlaylist gets this playlist.
						loadedPlaylist = playlist;						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			this.setStatus(PlaylistStatus.EXPANDING);
			
			// With nothing loaded yet, the expand fails at once with ERROR_EXPANDING and no ids in
			// the broadcast.
			final Playlist playlist = loadedPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = playlist.id;
			Playlist expandedPlaylist = null;
			
			// Each id defaults to 0, which is not a valid resource, so getStringArray below needs
			// all four extras to hold real array ids.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving. A null filename still passes this check, and
			// savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			
			if (this.cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else
			{
				if (playlist != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// The builder copies the selection, shuffle, repeat mode, position and
						// folder from the loaded playlist, then adds tracks from the four parallel
						// resource arrays.
						this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (this.expander != null)
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.expander.selectedIndex = playlist.selectedIndex;
							this.expander.shuffle = playlist.shuffle;
							this.expander.repeatMode = playlist.repeatMode;
							this.expander.position = playlist.position;
							this.expander.storeName = playlist.folder;
							expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			
			// As with loading, cancellation wins over a null result, so the two errors get
			// different statuses.
			if (this.expander != null && this.expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expandedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			else
			{
				// Order matters here: the status, AudioService, loadedPlaylist and the broadcast
				// are all updated before the optional save, which then moves the status on to
				// SAVING and SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
			
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null)
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever loadedPlaylist holds at this point, which is the expanded playlist if
			// an expand has already run.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand()
		}
	}
	
	/**
	 * This runs on the main thread as each intent arrives, so a cancel takes effect while the
	 * worker is busy. The intent is still passed to super and queued, and onHandleIntent does
	 * nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistStore.State.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
