/*
 * Keeps an on-device cache of downloaded audio as an Android service. One current AudioCacheMap,
 * named by currentFileName, records each URI's state and path. Other services do the actual work:
 * FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read maps found
 * through the static cacheMaps table, and AudioCacheUpdater records downloads that belong to
 * another cache file. Their local broadcasts come back through four receivers registered in
 * onCreate, which update the map and re-send AudioCache.broadcast events. activeDownloads and
 * pendingDownloads track downloads in flight, and each one ends in finishOne, where reaching zero
 * saves a changed map and leaves the foreground.
 */
package com.garlevel.abdulwadood.hanif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.garlevel.abdulwadood.hanif.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get the service through the ServiceBinder returned by onBind. Started clients send
 * AudioCache.action intents, which onStartCommand turns into calls to the same public methods.
 */
public class AudioCacheService extends Service implements CacheConnectionInfo
{
	/**
	 * Forwards to the current map. Nothing happens once onDestroy has set cacheMap to null.
	 */
	public final void setProgress(String fileName, int percent)
	{
		if(cacheMap != null)
			cacheMap.setProgress(fileName, percent);
	}

	/**
	 * Handles FileDownloader broadcasts. An event is acted on only when its AUDIO_CACHE_FILENAME
	 * extra is the current cache file, or the current map already holds its URI. The one exception
	 * is DOWNLOADED for another cache file, which is also handed to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFileName = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.AUDIO_CACHE_FILENAME");
			// A missing extra, or a download started while another cache file was current, gives
			// false. cacheMap.contains then decides alone.
			boolean isCurrentCacheFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
			if("com.garlevel.abdulwadood.hanif.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					// A DOWNLOADING broadcast also marks the URI pending. A download started
					// outside download() is counted here, so its finishOne has a match.
					if(isCurrentCacheFile || cacheMap.contains(fromUri))
					{
						String toPath = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.TO_PATH");
						cacheMap.setState(fromUri, CacheState.DOWNLOADING);
						// The counter rises only for a URI that is not yet pending. A URI queued
						// through download() is already pending and counted there. A repeated
						// DOWNLOADING for the same URI is also not counted twice, which would
						// leave activeDownloads above zero after its single finishOne.
						if(!isPending(fromUri))
							activeDownloads++;
						addPending(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			if("com.garlevel.abdulwadood.hanif.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					// Stays false when the URI is unknown to the current map, so the
					// downloaded-for-another-file path below never touches the counter.
					boolean pending = false;
					if(isCurrentCacheFile || cacheMap.contains(fromUri))
					{
						String toPath = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.TO_PATH");
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setState(fromUri, CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY", false);
						if(autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException ce)
								{
									// ignore
								}
							}
						}
						// This must be read before removePending, which would make isPending
						// false. A DOWNLOADED for the current file calls finishOne even when the
						// URI was not pending. finishOne clamps the counter at zero, so that
						// cannot drive it negative.
						pending = isCurrentCacheFile || isPending(fromUri);
						removePending(fromUri);
						broadcastDownloaded(fromUri, toPath);
						// finishOne comes after the DOWNLOADED broadcast. If it saves the map, the
						// saved map already holds the downloaded state set above.
						if(pending)
							finishOne();
					}
					// the download belongs to another cache file: let the updater record it there
					if(!isCurrentCacheFile)
					{
						String toPath = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.TO_PATH");
						// startDownloadedUpdate does nothing unless cache file name, URI and path
						// are all non-empty. A broadcast without a cache file name therefore ends
						// here with no effect. When the URI is also in the current map, both this
						// branch and the one above run.
						startDownloadedUpdate(audioCacheFileName, fromUri, toPath, intent);
					}
				}
			}
			if("com.garlevel.abdulwadood.hanif.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(isCurrentCacheFile || cacheMap.contains(fromUri))
					{
						long progressBytes = intent.getLongExtra("com.garlevel.abdulwadood.hanif.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.garlevel.abdulwadood.hanif.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.TO_PATH");
						String fileName = toPath == null ? "" : fileNameOf(toPath);
						// The builder is shared. The content text set here stays on it until
						// download() resets it to an empty string.
						Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if("com.garlevel.abdulwadood.hanif.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(isCurrentCacheFile || cacheMap.contains(fromUri))
					{
						cacheMap.setState(fromUri, CacheState.CANCELLED);
						// Only a pending URI, or any URI of the current file, releases a slot. A
						// cancel for a URI that download() never counted leaves activeDownloads
						// alone.
						if(isCurrentCacheFile || isPending(fromUri))
						{
							removePending(fromUri);
							finishOne();
						}
					}
				}
			}
			if("com.garlevel.abdulwadood.hanif.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(isCurrentCacheFile || cacheMap.contains(fromUri))
					{
						cacheMap.setState(fromUri, CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.ERROR_MESSAGE");
						// A message from the downloader goes out in the FILE extra. Without one,
						// broadcastError sends an empty FILE.
						if(errorMessage != null && errorMessage.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.FILE", errorMessage);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else
							broadcastError();
						if(isCurrentCacheFile || isPending(fromUri))
						{
							removePending(fromUri);
							finishOne();
						}
					}
				}
			}
		}
	}

	/**
	 * Receives AudioCacheMap's report on each delete. It is set on every map made current, through
	 * the constructor or in setCurrentFile and mergeAndDelete.
	 */
	class AudioCacheMappingDeleteListener implements AudioCacheMap.DeleteListener
	{
		@Override
		public void onDeleted(String fromUri, String toPath, boolean deleted)
		{
			if(deleted)
				broadcastDeleted(fromUri, toPath);
			else
				broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	}

	/**
	 * Only the result for the save in flight is used. Broadcasts naming any other file than
	 * savingFileName are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.garlevel.abdulwadood.hanif.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName))
				{
					// lastSaveTime is stamped only on success. After a cancelled or failed save,
					// hasChanged stays true, and the next finishOne or onDestroy starts another
					// save.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					// Clearing the name lets startSave accept the same file again. Otherwise its
					// duplicate check would drop every later save of it.
					savingFileName = "";
					if(queuedFileName != null && queuedFileName.length() > 0)
					{
						// A queued load starts only after the save has ended, whatever its
						// outcome. startLoad itself also clears queuedFileName when the names
						// match.
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if("com.garlevel.abdulwadood.hanif.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";
					if(queuedFileName != null && queuedFileName.length() > 0)
					{
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if("com.garlevel.abdulwadood.hanif.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if(queuedFileName != null && queuedFileName.length() > 0)
					{
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Loader results are of two kinds. MERGE_AND_DELETE marks a load requested by mergeCache, to
	 * be folded into the current map. Without it, the load is a plain load of the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.garlevel.abdulwadood.hanif.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.FILENAME");
				if(fileName != null && fileName.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.garlevel.abdulwadood.hanif.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete)
					{
						// mergeAndDelete returns false for the current file or for a name with no
						// registered map. In that case nothing is broadcast.
						if(mergeAndDelete(fileName))
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if(fileName.equals(currentFileName))
					{
						// With loaded true, setCurrentFile merges the in-memory entries into the
						// map registered under this name. If no map is registered, it builds a new
						// map and starts another load.
						setCurrentFile(fileName, true);
						if(fileName.equals(queuedFileName))
							queuedFileName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						// Clearing loadingFileName lets startLoad run for this name again.
						loadingFileName = "";
					}
				}
			}
			else if("com.garlevel.abdulwadood.hanif.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if("com.garlevel.abdulwadood.hanif.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.garlevel.abdulwadood.hanif.extra.MERGE_AND_DELETE", false);
				if(mergeAndDelete)
				{
					// The persisted flag makes mergeCache skip this file on every later call. It
					// is written even when fileName is null or empty, since markNotFound checks
					// that itself.
					markNotFound(AudioCacheService.this, fileName);
				}
				else if(fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if("com.garlevel.abdulwadood.hanif.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.garlevel.abdulwadood.hanif.extra.MERGE_AND_DELETE", false);
				// Loader errors during a merge are ignored. The file keeps no not-found flag, so a
				// later mergeCache tries it again.
				if(!mergeAndDelete && fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in another cache file. KEY carries
	 * the source URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.garlevel.abdulwadood.hanif.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.KEY");
				if(key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY", false);
					if(autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException ce)
							{
								// ignore
							}
						}
					}
					// DOWNLOADED is broadcast either way. Only a key that is still pending also
					// releases its slot through finishOne.
					if(isPending(key))
					{
						removePending(key);
						broadcastDownloaded(key, path);
						finishOne();
					}
					else
						broadcastDownloaded(key, path);
				}
			}
			else if("com.garlevel.abdulwadood.hanif.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.KEY");
				// Cancel and error release a slot only for pending keys. A key already released by
				// the downloader receiver is not counted down twice.
				if(key != null && key.length() > 0 && isPending(key))
				{
					removePending(key);
					finishOne();
				}
			}
			else if("com.garlevel.abdulwadood.hanif.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.KEY");
				if(key != null && key.length() > 0 && isPending(key))
				{
					removePending(key);
					finishOne();
				}
			}
		}
	}

	/**
	 * The receivers stay null until onCreate and are set back to null in onDestroy. The null
	 * checks keep each one registered at most once.
	 */
	private FileDownloaderReceiver downloaderReceiver = null;
	private AudioCacheSaverReceiver saverReceiver = null;
	private AudioCacheLoaderReceiver loaderReceiver = null;
	private AudioCacheUpdaterReceiver updaterReceiver = null;
	/**
	 * Built lazily once and shared by the foreground notification from download() and the progress
	 * updates.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts download requests holding the foreground. It rises in download() and in DOWNLOADING
	 * for URIs not yet pending, falls in finishOne, and is never left below zero.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	/**
	 * Null whenever empty. addPending creates an ArraySet on demand, and removePending drops it
	 * back to null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Static, so registered maps outlive a service instance and are reachable through getCacheMap.
	 * It is created on the first setCacheMap and stays null until then.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;
	LocalBroadcastManager broadcastManager;
	/**
	 * Millisecond wall-clock stamps. hasChanged compares them, and both start at 0.
	 */
	private long lastSaveTime, lastChangeTime;
	/**
	 * savingFileName and loadingFileName name the save and load in flight, with an empty string
	 * meaning none. startSave and startLoad refuse a second request for the same name while it is
	 * set.
	 */
	private String savingFileName, queuedFileName = "", loadingFileName, currentFileName = "";
	private CacheConnectionInfo.StatusListener externalListener;
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMappingDeleteListener();
	/**
	 * The initial map gets its status listener in onCreate. onCreate only replaces it when it is
	 * null or EMPTY.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Attached to each map made current. Every status change stamps lastChangeTime, so the next
	 * finishOne, onDestroy or ONLY_IF_CHANGED save writes the map.
	 */
	private StatusListener statusListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String fileName, CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(fileName, status);
			if(externalListener != null)
				externalListener.onStatusChanged(fileName, status);
		}
	};

	/**
	 * A null map removes the name's entry. A null or empty name is ignored, and so are calls made
	 * before any name exists.
	 */
	public static void setCacheMap(String fileName, AudioCacheMap map)
	{
		if(fileName != null && fileName.length() > 0)
		{
			if(cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if(cacheMaps != null)
			{
				if(map != null)
					cacheMaps.put(fileName, map);
				else
					cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, for an unregistered name, or before anything was
	 * registered.
	 */
	public static AudioCacheMap getCacheMap(String fileName)
	{
		if(fileName != null && fileName.length() > 0 && cacheMaps != null)
			return cacheMaps.get(fileName);
		return null;
	}

	/**
	 * Saves only under the current file name. startSave then skips an empty name, a null map, or a
	 * save already running for that name.
	 */
	private void saveIfChanged()
	{
		if(hasChanged())
		{
			startSave(currentFileName, cacheMap);
		}
	}

	/**
	 * Persists the boolean "notfound_" plus the file name in private preferences named
	 * "AudioCacheService". apply() writes asynchronously, but later reads through the same
	 * preferences object already see the value.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(
				"AudioCacheService",
				Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null)
				{
					prefsEditor.putBoolean(
						"notfound_" + fileName,
						true);
					prefsEditor.apply();
				}
			}
		}
	}

	/**
	 * The map is registered under the name before AudioCacheSaver is started, so the saver can
	 * look it up by the FILENAME extra. For example, two SAVE_CACHE intents for "a" arriving
	 * before SAVED start only one save, because savingFileName is already "a".
	 */
	private void startSave(String fileName, AudioCacheMap cacheMap)
	{
		if(fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName))
		{
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			setCacheMap(fileName, cacheMap);
			saverIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.FILENAME", fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * There are two cases. With no map registered under fileName, a fresh map is made current and
	 * registered, then filled by startLoad. Otherwise the registered map is adopted and wired to
	 * this service's listeners. With loaded true, the old in-memory entries are merged into the
	 * new current map in both cases. With loaded false they are left behind, since openCache has
	 * already registered and saved them under the old name.
	 */
	private void setCurrentFile(String fileName, boolean loaded)
	{
		AudioCacheMap registeredMap = getCacheMap(fileName);
		if(registeredMap == null)
		{
			// On a load, entries held in memory are kept in the new map too.
			AudioCacheMap live = cacheMap;
			// The new map gets no entries from storage until the loader's LOADED broadcast
			// arrives. That broadcast calls setCurrentFile again for the same name.
			cacheMap = new AudioCacheMap(deleteListener);
			if(loaded && live != null)
				cacheMap.merge(live);
			cacheMap.statusListener = statusListener;
			setCacheMap(fileName, cacheMap);
			startLoad(fileName);
		}
		else
		{
			registeredMap.deleteListener = deleteListener;
			registeredMap.statusListener = statusListener;
			// merge runs with the adopted map as receiver, taking in the current entries. The
			// identity check avoids merging a map into itself.
			if(loaded && cacheMap != null && registeredMap != cacheMap)
				registeredMap.merge(cacheMap);
			cacheMap = registeredMap;
		}
		currentFileName = fileName;
	}

	/**
	 * Listeners read the state as its enum constant name from the STATUS extra.
	 */
	final void broadcastStatusChange(String fileName, CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlevel.abdulwadood.hanif.extra.STATUS", status.name());
		intent.putExtra("com.garlevel.abdulwadood.hanif.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The comparison is strict, so a change stamped in the same millisecond as the save counts as
	 * saved. Both stamps start at 0, so a fresh service has nothing to save.
	 */
	private boolean hasChanged()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Adopts the map loaded for fileName as the current map, merging the present entries into it,
	 * and re-registers it under currentFileName. It then deletes the source file, flags it not
	 * found and drops its registry entry. It returns true only when fileName differs from the
	 * current file and has a registered map.
	 */
	private boolean mergeAndDelete(String fileName)
	{
		if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
		{
			AudioCacheMap fromCacheMap = getCacheMap(fileName);
			if(fromCacheMap != null)
			{
				if(fromCacheMap != null)
				{
					fromCacheMap.deleteListener = deleteListener;
					fromCacheMap.statusListener = statusListener;
					if(fromCacheMap != cacheMap && cacheMap != null)
						fromCacheMap.merge(cacheMap);
					cacheMap = fromCacheMap;
					// The merged map must be reachable under the current name, because the next
					// save looks it up there.
					setCacheMap(currentFileName, cacheMap);
				}
				// getFileStreamPath resolves the name inside the app's private files directory,
				// where the loaded cache file lives.
				File file = getFileStreamPath(fileName);
				String fromPath = file.getAbsolutePath();
				if(file.exists())
					new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override
						public void onComplete(boolean deleted)
						{
							// no-op
						}
					}
					).execute(new String[]{fromPath});
				markNotFound(AudioCacheService.this, fileName);
				if(fileName != null && fileName.length() > 0 && cacheMaps != null)
					cacheMaps.remove(fileName);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the text after the last '/'. Only when there is no '/' does it use the last '\'. For
	 * example, "/a/b.mp3" gives "b.mp3", "C:\x\c.mp3" gives "c.mp3", and "d.mp3" stays "d.mp3". A
	 * null path gives an empty string.
	 */
	private static String fileNameOf(String fullPath)
	{
		if(fullPath == null)
			return "";
		int nameDelimiterIndex = fullPath.lastIndexOf('/');
		if(nameDelimiterIndex < 0)
			nameDelimiterIndex = fullPath.lastIndexOf('\\');
		return nameDelimiterIndex >= 0 ? fullPath.substring(nameDelimiterIndex + 1) : fullPath;
	}

	private void saveCache(String fileName)
	{
		startSave(fileName, cacheMap);
	}

	/**
	 * Uses the "audio_cache" channel, which onCreate creates on API 26 and above. The ongoing flag
	 * and alert-once flag keep repeated progress updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		return notificationBuilder;
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI", fromUri);
		intent.putExtra("com.garlevel.abdulwadood.hanif.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlevel.abdulwadood.hanif.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlevel.abdulwadood.hanif.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an empty FILE extra and no ERROR_MESSAGE, for failures without a specific item.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlevel.abdulwadood.hanif.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Callers pass the source URI as fileName, so FILE carries a URI here.
	 */
	final void broadcastError(String fileName, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlevel.abdulwadood.hanif.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.garlevel.abdulwadood.hanif.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlevel.abdulwadood.hanif.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI", fromUri);
		intent.putExtra("com.garlevel.abdulwadood.hanif.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI", fromUri);
		intent.putExtra("com.garlevel.abdulwadood.hanif.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Skips a null or empty name, and the file already loading. Setting loadingFileName before
	 * startService is what lets the loader receiver match its results.
	 */
	final void startLoad(String fileName)
	{
		if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
		{
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(loaderIntent);
			if(fileName.equals(queuedFileName))
				queuedFileName = "";
		}
	}

	/**
	 * Removing an unknown URI is a no-op. Emptying the set drops it to null, and addPending
	 * recreates it.
	 */
	private void removePending(String fromUri)
	{
		if(pendingDownloads != null)
		{
			pendingDownloads.remove(fromUri);
			if(pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	/**
	 * Clamping at zero keeps a surplus finishOne harmless. For example, a DOWNLOADED for the
	 * current file that was never pending decrements 0 to -1, which becomes 0. At zero the map is
	 * saved if changed, and stopForeground(true) removes the download notification.
	 */
	private void finishOne()
	{
		activeDownloads--;
		if(activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Copies every extra of the downloader broadcast, autoplay ones included, then sets the
	 * updater's own file name, KEY and PATH on top.
	 */
	private void startDownloadedUpdate(String audioCacheFileName, String fromUri, String toPath, Intent intent)
	{
		if(audioCacheFileName != null && !audioCacheFileName.isEmpty()
			&& fromUri != null && !fromUri.isEmpty()
			&& toPath != null && !toPath.isEmpty())
		{
			Intent updaterIntent = new Intent("com.garlevel.abdulwadood.hanif.AudioCacheUpdater.action.SET_DOWNLOADED",
				null, getApplicationContext(), AudioCacheUpdater.class);
			if(intent != null)
				updaterIntent.putExtras(intent.getExtras());
			updaterIntent.
				putExtra("com.garlevel.abdulwadood.hanif.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
			updaterIntent.
				putExtra("com.garlevel.abdulwadood.hanif.extra.KEY", fromUri);
			updaterIntent.
				putExtra("com.garlevel.abdulwadood.hanif.extra.PATH", toPath);
			ContextCompat.startForegroundService(this, updaterIntent);
		}
	}

	/**
	 * fileName must be non-null, because length() is called on it. Files flagged not found and the
	 * current file are skipped. Otherwise the loader is asked to load the file with
	 * MERGE_AND_DELETE, and its LOADED broadcast runs mergeAndDelete.
	 */
	public final void mergeCache(String fileName)
	{
		if(fileName.length() > 0)
		{
			boolean markedNotFound = false;
			if(fileName.length() > 0)
			{
				SharedPreferences prefs =
					getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if(prefs != null)
				{
					markedNotFound =
						prefs.getBoolean(
							"notfound_"
								+ fileName,
							false);
				}
			}
			if(!markedNotFound)
			{
				if(fileName.equals(currentFileName))
					return;
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.FILENAME", fileName);
				loaderIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.MERGE_AND_DELETE", true);
				startService(loaderIntent);
			}
		}
	}

	public final void openCache(String fileName)
	{
		if(fileName.length() > 0)
		{
			// Reopening the current file is a no-op. This is only possible while a map exists.
			if(cacheMap != null && fileName.equals(currentFileName))
				return;
			// With no map or no current name, there is nothing to save. loaded true merges any
			// entries already in memory into the opened file's map.
			if(cacheMap == null || currentFileName == null || currentFileName.length() <= 0)
			{
				setCurrentFile(fileName, true);
				return;
			}
			else
			{
				// Switching files: the old map is registered and saved under its own name first.
				// For example, with "a" current, openCache("b") saves "a", then adopts the
				// registered "b" map or starts a fresh map and a load for "b".
				setCacheMap(currentFileName, cacheMap);
				saveCache(currentFileName);
			}
			setCurrentFile(fileName, false);
			return;
		}
	}

	/**
	 * Null-safe for both the set and the URI.
	 */
	final boolean isPending(String fromUri)
	{
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	private void addPending(String fromUri)
	{
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	public final boolean download(String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, already in the cache, or handed to
	 * FileDownloader. Returns false when there is no map, the URI is empty, or CachePolicy refuses
	 * caching. In every path except an early pending return, the slot taken below is either kept
	 * for the pending download or released by finishOne.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// This returns before the counter rises, so a repeat request for an active download is not
		// counted twice.
		if(isPending(fromUri))
			return true;
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		// The counter rises and the service goes foreground before any of the checks below; a
		// request that starts no download gives both back through finishOne.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		if(cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			if(!overwrite && cacheMap.isDownloaded(fromUri))
			{
				String toPath = cacheMap.getPath(fromUri);
				File file = new File(toPath);
				// A map entry marked downloaded but whose file is gone falls through and is
				// downloaded again.
				if(file.exists())
				{
					cacheMap.setState(fromUri, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI", fromUri);
					intent.putExtra("com.garlevel.abdulwadood.hanif.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(intent);
					finishOne();
					return true;
				}
			}
			if(CachePolicy.canCache())
			{
				cacheMap.setState(fromUri, CacheState.QUEUED);
				// Makes sure the cache directory exists before the path is created. The mkdirs
				// result is not checked.
				new File(cacheMap.getDirectory()).mkdirs();
				String toPath = cacheMap.createPath(fromUri);
				cacheMap.setPath(fromUri, toPath);
				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI", fromUri);
				downloaderIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.TO_PATH", cacheMap.getPath(fromUri));
				downloaderIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY", autoplay);
				downloaderIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloaderIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null)
					downloaderIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY_INTENT", autoplayIntent);
				downloaderIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				// A server answering with an HTML page instead of audio is rejected through this
				// list.
				unacceptableMimeTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.garlevel.abdulwadood.hanif.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(downloaderIntent);
				// Marked pending after the service start is queued. The DOWNLOADING broadcast then
				// finds the URI pending and does not count it again.
				addPending(fromUri);
				return true;
			}
		}
		// Reached for a null map, an empty URI or a refused CachePolicy. This gives back the slot
		// and foreground taken above.
		finishOne();
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING entries get a cancel request. The downloader's CANCELLED
	 * broadcast is what updates the state and releases the slot.
	 */
	public final void cancelDownload(String fromUri)
	{
		if(cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			CacheState state = cacheMap.getState(fromUri);
			if(state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
			{
				Intent cancelIntent = new Intent("com.garlevel.abdulwadood.hanif.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI", fromUri);
				cancelIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns true for any entry marked downloaded, even one with an empty path. An existing file
	 * is deleted asynchronously. A missing file is reset to not downloaded right away. Returns
	 * false when there is no map, the URI is empty, or CachePolicy refuses caching.
	 */
	public final boolean delete(String fromUri)
	{
		if(cacheMap != null && fromUri != null && fromUri.length() > 0 && CachePolicy.canCache())
		{
			if(cacheMap.isDownloaded(fromUri))
			{
				String path = cacheMap.getPath(fromUri);
				if(path != null && path.length() > 0)
				{
					File file = new File(path);
					if(file.exists())
					{
						new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							@Override
							public void onComplete(boolean deleted)
							{
								if(deleted)
								{
									// Runs when the delete completes. The map changes and
									// broadcasts happen only then, so callers see the entry still
									// downloaded until the task finishes.
									cacheMap.setDownloaded(fromUri, false);
									cacheMap.setState(fromUri, CacheState.READY);
									broadcastDeleted(fromUri, path);
								}
								else
									broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
						).execute(new String[]{path});
						return true;
					}
					else
					{
						cacheMap.setDownloaded(fromUri, false);
						cacheMap.setState(fromUri, CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	public final String getPath(String fromUri)
	{
		if(cacheMap != null)
			return cacheMap.getPath(fromUri);
		return "";
	}

	public final boolean contains(String fromUri)
	{
		if(cacheMap != null)
			return cacheMap.contains(fromUri);
		return false;
	}

	public final boolean isDownloaded(String fromUri)
	{
		if(cacheMap != null)
			return cacheMap.isDownloaded(fromUri);
		return false;
	}

	/**
	 * The path in the cache folder of a CacheItem's fileName.
	 */
	public final String getCacheFilePath(String fileName)
	{
		// Without a map, the directory of AudioCacheMap.EMPTY is used instead.
		return new File((cacheMap != null ? cacheMap : AudioCacheMap.EMPTY).getDirectory(), fileName).getAbsolutePath();
	}

	/**
	 * Returns CacheItem.empty() instead of null when no map is present.
	 */
	public final CacheItem getItem(String fromUri)
	{
		if(cacheMap != null)
			return cacheMap.getItem(fromUri);
		return CacheItem.empty();
	}

	public final void setState(String fromUri, CacheState state)
	{
		if(cacheMap != null)
			cacheMap.setState(fromUri, state);
	}

	public final void setDownloaded(String fromUri, boolean downloaded)
	{
		if(cacheMap != null)
			cacheMap.setDownloaded(fromUri, downloaded);
	}

	/**
	 * Each bind creates a new ServiceBinder around this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Sets up the broadcast manager, the notification channel and the four receivers. These must
	 * exist before any start command or broadcast is handled.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel =
					new NotificationChannel("audio_cache",
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The initializer normally provides the map here. It is only replaced when null or EMPTY,
		// and then gets the status listener either way.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(deleteListener);
		cacheMap.statusListener = statusListener;
		if(downloaderReceiver == null)
		{
			IntentFilter receiverFilter;
			receiverFilter = new IntentFilter("com.garlevel.abdulwadood.hanif.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.garlevel.abdulwadood.hanif.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.garlevel.abdulwadood.hanif.FileDownloader.broadcast.PROGRESS");
			receiverFilter.addAction("com.garlevel.abdulwadood.hanif.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.garlevel.abdulwadood.hanif.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
		}
		if(saverReceiver == null)
		{
			IntentFilter receiverFilter;
			receiverFilter = new IntentFilter("com.garlevel.abdulwadood.hanif.AudioCacheSaver.broadcast.SAVED");
			receiverFilter.addAction("com.garlevel.abdulwadood.hanif.AudioCacheSaver.broadcast.CANCELLED");
			receiverFilter.addAction("com.garlevel.abdulwadood.hanif.AudioCacheSaver.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, receiverFilter);
				// Both names start empty rather than null, which the equals checks in startSave
				// and startLoad compare against.
				savingFileName = "";
			}
		}
		if(loaderReceiver == null)
		{
			IntentFilter receiverFilter;
			receiverFilter = new IntentFilter("com.garlevel.abdulwadood.hanif.AudioCacheLoader.broadcast.LOADED");
			receiverFilter.addAction("com.garlevel.abdulwadood.hanif.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			receiverFilter.addAction("com.garlevel.abdulwadood.hanif.AudioCacheLoader.broadcast.CANCELLED");
			receiverFilter.addAction("com.garlevel.abdulwadood.hanif.AudioCacheLoader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, receiverFilter);
				loadingFileName = "";
			}
		}
		if(updaterReceiver == null)
		{
			IntentFilter receiverFilter;
			receiverFilter = new IntentFilter("com.garlevel.abdulwadood.hanif.AudioCacheUpdater.broadcast.SAVED");
			receiverFilter.addAction("com.garlevel.abdulwadood.hanif.AudioCacheUpdater.broadcast.CANCELLED");
			receiverFilter.addAction("com.garlevel.abdulwadood.hanif.AudioCacheUpdater.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, receiverFilter);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind instead of onBind when clients bind
		// again.
		return true;
	}

	/**
	 * intent and its action are dereferenced without checks, so both must be non-null.
	 * START_NOT_STICKY keeps the system from recreating the service with a null intent after it is
	 * killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if(action.equals("com.garlevel.abdulwadood.hanif.AudioCache.action.START"))
		{
			// do nothing
		}
		else if(action.equals("com.garlevel.abdulwadood.hanif.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current file. If both are empty,
			// startSave ignores the request.
			if((fileName == null || fileName.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			boolean onlyIfChanged = intent.getBooleanExtra("com.garlevel.abdulwadood.hanif.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED skips the save unless a status change has come after the last
			// successful save.
			if(!onlyIfChanged || hasChanged())
				saveCache(fileName);
		}
		else if(action.equals("com.garlevel.abdulwadood.hanif.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.FILENAME");
			if((fileName == null || fileName.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			startLoad(fileName);
		}
		else if(action.equals("com.garlevel.abdulwadood.hanif.AudioCache.action.SET_ITEM"))
		{
		}
		else if(action.equals("com.garlevel.abdulwadood.hanif.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.garlevel.abdulwadood.hanif.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY_INTENT");
			// The boolean result is not returned to the sender. Outcomes reach clients only
			// through the broadcasts.
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.garlevel.abdulwadood.hanif.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI");
			delete(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Receivers are unregistered first, so no late result changes the map after this point. The
	 * final save then registers the map and starts the saver before the listeners are detached.
	 * After cacheMap is nulled, the public accessors return their empty defaults.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if(cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
}
