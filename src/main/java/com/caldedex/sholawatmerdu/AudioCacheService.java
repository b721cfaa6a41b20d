/*
 * Keeps an in-memory audio cache for the selected cache file, queues audio downloads into it, and
 * reports every outcome to the rest of the process as local broadcasts. Loading, saving,
 * downloading and recording downloads for other files are handed to separate services, and their
 * replies come back through the four inner receivers registered in onCreate. Each receiver acts on
 * a reply only if its file name or key matches the tracked name or key. Caches pass between
 * services through the static cachesByName map. The map is filled before the saver starts, and
 * after LOADED the loaded map is read back from it by name. A foreground download notification
 * stays up while foregroundCount is above zero, and the change and save timestamps decide whether
 * a save is still due.
 */
package com.caldedex.sholawatmerdu;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener
{
	/**
	 * Handles the saver's replies. A reply counts only if it names the file in savingFileName, so
	 * replies for any other save are ignored. SAVED, CANCELLED and ERROR each clear savingFileName
	 * and then start loading pendingFileName if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent it)
		{
			String action = it.getAction();
			if("com.caldedex.sholawatmerdu.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = it.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(savingFileName))
				{
					// This stores the start time, not the arrival time. Example: a save starts at
					// 1000, a change lands at 1500, and SAVED arrives at 2000. lastSaveTime
					// becomes 1000, which is below lastChangeTime 1500, so the later change still
					// counts as unsaved.
					lastSaveTime = savingStartTime;
					Intent intent = new Intent();
					intent.setAction(ACTION_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);
					// startSaving refuses a name equal to savingFileName, so clearing it here lets
					// the same file be saved again.
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.caldedex.sholawatmerdu.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = it.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.caldedex.sholawatmerdu.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = it.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the loader's replies. If MERGE_AND_DELETE is set, the reply answers loadAndMerge.
	 * Otherwise it answers loadFile and is matched against currentFileName or loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent it)
		{
			String action = it.getAction();
			if("com.caldedex.sholawatmerdu.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = it.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.length() > 0)
				{
					if(it.getBooleanExtra("com.caldedex.sholawatmerdu.extra.MERGE_AND_DELETE", false))
					{
						// Merge the loaded cache into the current one, then delete its file
						boolean replaceCache = false;
						// The current file is never merged into itself here, and loadAndMerge
						// already declines to start a load for it.
						if(fileName.length() > 0 && !fileName.equals(currentFileName))
						{
							// The loaded map is looked up by file name in cachesByName. If nothing
							// is registered, nothing changes and no LOADED is broadcast.
							AudioCacheMap cache = getCache(fileName);
							if(cache != null)
							{
								cache.deleteListener = deleteListener;
								cache.statusListener = statusListener;
								if(cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
								{
									// The in-memory cache is merged into the loaded map, not the
									// other way round. The loaded map then becomes the current
									// cache and is registered under currentFileName, so both sets
									// of entries are later saved under the current name.
									cache.mergeFrom(AudioCacheService.this.cache);
								}
								AudioCacheService.this.cache = cache;
								putCache(currentFileName, AudioCacheService.this.cache);
								replaceCache = true;
								File cacheFile = getFileStreamPath(fileName);
								String filePath = cacheFile.getAbsolutePath();
								if(cacheFile.exists())
								{
									// The merged file's own copy is deleted in the background and
									// the result is ignored, because its entries now live under
									// the current file.
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback()
									{
										@Override
										public void onResult(boolean success)
										{
										}
									});
									deleteTask.execute(filePath);
								}
								// Flagging the file as not found makes loadAndMerge skip it from
								// now on. Removing its registry entry leaves only the current name
								// pointing at the merged map.
								markNotFound(AudioCacheService.this, fileName);
								if(fileName.length() > 0 && cachesByName != null)
								{
									cachesByName.remove(fileName);
								}
							}
						}
						if(replaceCache)
						{
							// Moving lastChangeTime forward makes hasUnsavedChanges true, so the
							// next saveCacheIfChanged writes the merged cache.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if(fileName.equals(currentFileName))
					{
						// Called with merge set: whatever map is now registered under this name
						// becomes current, and if it differs from the in-memory map, the in-memory
						// entries are merged into it first.
						setCurrentFile(fileName, true);
						if(fileName.equals(pendingFileName))
						{
							pendingFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
					else if(fileName.equals(loadingFileName))
					{
						loadingFileName = "";
					}
				}
			}
			else if("com.caldedex.sholawatmerdu.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = it.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if("com.caldedex.sholawatmerdu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = it.getStringExtra(EXTRA_FILENAME);
				// A missing file during a merge load is only recorded in preferences, and no error
				// is broadcast for it.
				if(it.getBooleanExtra("com.caldedex.sholawatmerdu.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else if(fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if("com.caldedex.sholawatmerdu.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = it.getStringExtra(EXTRA_FILENAME);
				// Errors from merge loads are silent; only a failed loadFile request produces
				// ACTION_ERROR.
				if(!it.getBooleanExtra("com.caldedex.sholawatmerdu.extra.MERGE_AND_DELETE", false))
				{
					if(fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles FileDownloader broadcasts. A broadcast is acted on when the file name it carries
	 * equals currentFileName or the current cache already holds its key. A finished download for
	 * another file is also passed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent it)
		{
			String action = it.getAction();
			String fileName = it.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// download() stamps the broadcast with currentFileName at queue time. If the user
			// switches files during a download, its later broadcasts count as belonging to another
			// file.
			boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);

			if("com.caldedex.sholawatmerdu.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = it.getStringExtra(EXTRA_FROM_URI);
				if(key != null && key.length() > 0)
				{
					if(isCurrentFile || cache.containsItem(key))
					{
						String path = it.getStringExtra(EXTRA_TO_PATH);
						cache.setState(key, CacheItem.State.DOWNLOADING);
						// pendingDownloads is a set, so a key that download() already added stays
						// a single entry.
						addPendingDownload(key);
						Intent intent = new Intent();
						intent.setAction(ACTION_DOWNLOADING);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FROM_URI, key);
						intent.putExtra(EXTRA_TO_PATH, path);
						broadcastManager.sendBroadcast(intent);
					}
				}
			}
			if("com.caldedex.sholawatmerdu.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = it.getStringExtra(EXTRA_FROM_URI);
				if(key != null && key.length() > 0)
				{
					if(isCurrentFile || cache.containsItem(key))
					{
						String path = it.getStringExtra(EXTRA_TO_PATH);
						cache.setPersistent(key, true);
						cache.setState(key, CacheItem.State.DOWNLOADED);
						// Autoplay: the PendingIntent given to download() travels with the
						// downloader's broadcast and is fired here. A PendingIntent that was
						// cancelled is ignored.
						if(it.getBooleanExtra(EXTRA_AUTOPLAY, false))
						{
							PendingIntent playAction = it.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if(playAction != null)
							{
								try
								{
									playAction.send();
								}
								catch(PendingIntent.CanceledException ce)
								{
								}
							}
						}
						// This must be read before the key is removed below, or isPendingDownload
						// would already return false.
						boolean updateStatus = isCurrentFile || isPendingDownload(key);
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								// An empty set is replaced by null, so isPendingDownload's null
								// check covers the empty case.
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						if(updateStatus)
						{
							// Each download queued through startForegroundNotification adds one,
							// and each finished, cancelled or failed one subtracts one. Example:
							// two queued downloads give 2. The first DOWNLOADED gives 1 and the
							// notification stays. The second gives 0, so changes are saved and the
							// notification is removed. The clamp keeps the count from going below
							// zero.
							foregroundCount--;
							if(foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
					// The updater is started with all of the downloader's extras plus the file
					// name, key and path, so it can record the download in that other file's
					// cache.
					if(!isCurrentFile)
					{
						// The download belongs to another cache file, let the updater record it there
						String path = it.getStringExtra(EXTRA_TO_PATH);
						if(fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
						{
							Intent updaterIntent = new Intent("com.caldedex.sholawatmerdu.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if(it != null)
							{
								// These extras include the autoplay flag and intent, and the
								// updater's SAVED reply is later checked for the same extras.
								updaterIntent.putExtras(it.getExtras());
							}
							updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, fileName);
							updaterIntent.putExtra(EXTRA_KEY, key);
							updaterIntent.putExtra(EXTRA_PATH, path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if("com.caldedex.sholawatmerdu.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = it.getStringExtra(EXTRA_FROM_URI);
				if(key != null && key.length() > 0)
				{
					if(isCurrentFile || cache.containsItem(key))
					{
						long progress = it.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long maximum = it.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String path = it.getStringExtra(EXTRA_TO_PATH);
						// The display name is the text after the last '/' or, if there is none,
						// after the last '\\'. Example: "/sdcard/audio/x.mp3" gives "x.mp3", and a
						// path with neither separator is shown whole.
						String displayname = "";
						if(path != null)
						{
							displayname = path;
							int lastSlash = displayname.lastIndexOf('/');
							if(lastSlash < 0)
							{
								lastSlash = displayname.lastIndexOf('\\');
							}
							if(lastSlash >= 0)
							{
								displayname = displayname.substring(lastSlash + 1);
							}
						}

						Notification notification = getNotificationBuilder()
							.setContentText(displayname)
							.setProgress((int)maximum, (int)progress, false)
							.build();
						// Using the same id as startForeground updates the foreground notification
						// in place rather than adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if("com.caldedex.sholawatmerdu.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = it.getStringExtra(EXTRA_FROM_URI);
				if(key != null && key.length() > 0)
				{
					if(isCurrentFile || cache.containsItem(key))
					{
						// The state is recorded for every matching key. A foreground slot is
						// released only for the current file or for a key still pending; any other
						// cancellation stops after recording the state.
						cache.setState(key, CacheItem.State.CANCELLED);
						if(!isCurrentFile && !isPendingDownload(key))
						{
							return;
						}
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if(foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.caldedex.sholawatmerdu.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = it.getStringExtra(EXTRA_FROM_URI);
				if(key != null && key.length() > 0)
				{
					if(isCurrentFile || cache.containsItem(key))
					{
						cache.setState(key, CacheItem.State.ERROR);
						// Listeners get the downloader's message in EXTRA_FILE. Without a message,
						// broadcastError sends an empty EXTRA_FILE instead.
						String errorMessage = it.getStringExtra("com.caldedex.sholawatmerdu.extra.ERROR_MESSAGE");
						if(errorMessage == null || errorMessage.length() <= 0)
						{
							broadcastError();
						}
						else
						{
							Intent intent = new Intent();
							intent.setAction(ACTION_ERROR);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(EXTRA_FILE, errorMessage);
							broadcastManager.sendBroadcast(intent);
						}
						// As with cancellation, only the current file or a pending key gives back
						// a foreground slot.
						if(!isCurrentFile && !isPendingDownload(key))
						{
							return;
						}
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if(foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater's replies for downloads that were recorded in another file's
	 * cache. SAVED fires autoplay and broadcasts DOWNLOADED for any key. A foreground slot is
	 * released only for keys that are still in pendingDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent it)
		{
			String action = it.getAction();
			if("com.caldedex.sholawatmerdu.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = it.getStringExtra(EXTRA_KEY);
				if(key != null && key.length() > 0)
				{
					String path = it.getStringExtra(EXTRA_PATH);
					if(it.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
					{
						PendingIntent playAction = it.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
						if(playAction != null)
						{
							try
							{
								playAction.send();
							}
							catch(PendingIntent.CanceledException ce)
							{
							}
						}
					}
					if(isPendingDownload(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						foregroundCount--;
						if(foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if("com.caldedex.sholawatmerdu.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = it.getStringExtra(EXTRA_KEY);
				if(key != null && key.length() > 0)
				{
					// A key that is not pending never took a slot through this path, so it must
					// not lower foregroundCount.
					if(!isPendingDownload(key))
					{
						return;
					}
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if(foregroundCount <= 0)
					{
						foregroundCount = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}
			else if("com.caldedex.sholawatmerdu.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = it.getStringExtra(EXTRA_KEY);
				if(key != null && key.length() > 0)
				{
					if(!isPendingDownload(key))
					{
						return;
					}
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if(foregroundCount <= 0)
					{
						foregroundCount = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	
	/**
	 * Extra keys shared with the downloader, loader, saver and updater. The receivers here read
	 * those services' broadcasts by these same strings.
	 */
	public static final String
		EXTRA_KEY = "com.caldedex.sholawatmerdu.extra.KEY",
		EXTRA_PATH = "com.caldedex.sholawatmerdu.extra.PATH",
		EXTRA_FROM_URI = "com.caldedex.sholawatmerdu.extra.FROM_URI",
		EXTRA_TO_PATH = "com.caldedex.sholawatmerdu.extra.TO_PATH",
		EXTRA_ACCEPT_HEADER = "com.caldedex.sholawatmerdu.extra.ACCEPT_HEADER",
		EXTRA_PROGRESS_BYTES = "com.caldedex.sholawatmerdu.extra.PROGRESS_BYTES",
		EXTRA_TOTAL_BYTES = "com.caldedex.sholawatmerdu.extra.TOTAL_BYTES",
		EXTRA_OVERWRITE = "com.caldedex.sholawatmerdu.extra.OVERWRITE",
		EXTRA_STATUS = "com.caldedex.sholawatmerdu.extra.STATUS",
		EXTRA_AUTOPLAY = "com.caldedex.sholawatmerdu.extra.AUTOPLAY",
		EXTRA_AUTOPLAY_INTENT = "com.caldedex.sholawatmerdu.extra.AUTOPLAY_INTENT";
	public static final String
		EXTRA_FILE = "com.caldedex.sholawatmerdu.extra.FILE",
		EXTRA_FILENAME = "com.caldedex.sholawatmerdu.extra.FILENAME";
	public static final String
		EXTRA_AUDIO_CACHE_FILENAME = "com.caldedex.sholawatmerdu.extra.AUDIO_CACHE_FILENAME",
		EXTRA_ONLY_IF_CHANGED = "com.caldedex.sholawatmerdu.extra.ONLY_IF_CHANGED";
	/**
	 * Actions of the local broadcasts this service sends to its listeners.
	 */
	public static final String ACTION_SAVED = "com.caldedex.sholawatmerdu.AudioCache.broadcast.SAVED",
		ACTION_LOADED = "com.caldedex.sholawatmerdu.AudioCache.broadcast.LOADED",
		ACTION_STATUS_CHANGE = "com.caldedex.sholawatmerdu.AudioCache.broadcast.STATUS_CHANGE",
		ACTION_CANCELLED = "com.caldedex.sholawatmerdu.AudioCache.broadcast.CANCELLED",
		ACTION_ERROR = "com.caldedex.sholawatmerdu.AudioCache.broadcast.ERROR",
		ACTION_DELETED = "com.caldedex.sholawatmerdu.AudioCache.broadcast.DELETED",
		ACTION_DOWNLOADING = "com.caldedex.sholawatmerdu.AudioCache.broadcast.DOWNLOADING",
		ACTION_DOWNLOADED = "com.caldedex.sholawatmerdu.AudioCache.broadcast.DOWNLOADED",
		ACTION_ALREADY_IN_CACHE = "com.caldedex.sholawatmerdu.AudioCache.broadcast.ALREADY_IN_CACHE";
	/**
	 * Actions handled by onStartCommand. START and SET_ITEM are accepted but do nothing there.
	 */
	public static final String
		ACTION_START = "com.caldedex.sholawatmerdu.AudioCache.action.START",
		ACTION_LOAD_CACHE = "com.caldedex.sholawatmerdu.AudioCache.action.LOAD_CACHE",
		ACTION_SAVE_CACHE = "com.caldedex.sholawatmerdu.AudioCache.action.SAVE_CACHE",
		ACTION_SET_ITEM = "com.caldedex.sholawatmerdu.AudioCache.action.SET_ITEM",
		ACTION_DOWNLOAD = "com.caldedex.sholawatmerdu.AudioCache.action.DOWNLOAD",
		ACTION_DELETE = "com.caldedex.sholawatmerdu.AudioCache.action.DELETE";
	/**
	 * A not-found flag is stored under PREF_PREFIX_NOTFOUND followed by the cache file name, in
	 * the preferences file named by SHARED_PREFS_NAME.
	 */
	public static final String SHARED_PREFS_NAME = "AudioCacheService",
		PREF_PREFIX_NOTFOUND = "notfound_";
	private static final String CHANNEL_ID = "audio_cache";
	
	/**
	 * Process-wide registry of caches by file name, created on the first put. It is a
	 * ConcurrentHashMap, which rejects null keys and values, so putCache turns a null cache into a
	 * removal.
	 */
	private static Map<String, AudioCacheMap> cachesByName;
	/**
	 * Null or empty names are ignored, and a null cache removes the entry for that name.
	 */
	public static void putCache(String name, AudioCacheMap cache)
	{
		if(name != null && name.length() > 0)
		{
			if(null == cachesByName)
			{
				cachesByName = new ConcurrentHashMap<>();
			}
			if(null != cachesByName)
			{
				if(cache != null)
				{
					cachesByName.put(name, cache);
				}
				else
				{
					cachesByName.remove(name);
				}
			}
		}
	}
	/**
	 * Returns null for an empty name, before the registry exists, or when no map is registered
	 * under the name.
	 */
	public static AudioCacheMap getCache(String name)
	{
		AudioCacheMap result = null;
		if(name != null && name.length() > 0 && cachesByName != null)
		{
			result = cachesByName.get(name);
		}
		return result;
	}
	// Remembers that a cache file is missing so it is not loaded for merging again
	private static void markNotFound(Context context, String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putBoolean(PREF_PREFIX_NOTFOUND + fileName, true);
					// apply writes to disk in the background but updates the in-memory preferences
					// at once, so a loadAndMerge call right afterwards already sees the flag.
					editor.apply();
				}
			}
		}
	}

	/**
	 * Size passed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}
	
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Stays empty until a file is selected, and startSaving does nothing with an empty name.
	 */
	private String currentFileName = "";
	private long lastChangeTime;
	private long lastSaveTime;
	private CacheListener.StatusListener listener;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Name of the load in flight. loadFile refuses another request for the same name until a
	 * loader reply clears it.
	 */
	private String loadingFileName;
	/**
	 * Name of the save in flight. Saver replies are matched against it, and it is cleared when any
	 * of them arrives.
	 */
	private String savingFileName;
	private long savingStartTime;
	/**
	 * A load that waits for the running save to end; each saver reply starts it and clears this
	 * field.
	 */
	private String pendingFileName = "";
	/**
	 * Turns a cache's delete reports into DELETED or ERROR broadcasts. It is attached to every map
	 * that becomes the current cache.
	 */
	private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback()
	{
		@Override
		public void onDelete(String key, String path, boolean deleted)
		{
			if(deleted)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * statusListener is declared below and is still null at this point of field setup, so onCreate
	 * attaches it instead.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
	LocalBroadcastManager broadcastManager;
	/**
	 * Every status change marks the cache as changed, broadcasts STATUS_CHANGE with the state name
	 * and key, and then notifies listener if one is set.
	 */
	private CacheListener.StatusListener statusListener = new CacheListener.StatusListener()
	{
		@Override
		public void onStatusChanged(String name, CacheItem.State state)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(ACTION_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, state.name());
			intent.putExtra(EXTRA_FILE, name);
			broadcastManager.sendBroadcast(intent);
			if(listener != null)
			{
				listener.onStatusChanged(name, state);
			}
		}
	};
	private int foregroundCount;
	/**
	 * Keys of downloads whose completion should release a foreground slot; null when empty.
	 */
	private Set<String> pendingDownloads;

	/**
	 * The counter rises on every call, even while already in the foreground. Repeated
	 * startForeground calls with the same id only replace the notification.
	 */
	private void startForegroundNotification(Notification notification)
	{
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Built once and shared. Callers set content text and progress on this same builder, so values
	 * stay until they are overwritten; download() resets the text to "" for that reason.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder==null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * lastSaveTime is set only when the saver reports SAVED for the tracked file, to the time that
	 * save started, so changes made since then stay unsaved. Both times start at 0, so nothing
	 * counts as unsaved before the first change.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * Saves only under currentFileName and only if something changed after the last completed save
	 * started.
	 */
	private void saveCacheIfChanged()
	{
		if(hasUnsavedChanges())
		{
			startSaving(currentFileName, cache);
		}
	}
	
	/**
	 * Saves the current in-memory map under whatever name is given. selectFile uses this to save
	 * under the old name before switching.
	 */
	private void requestSave(String fileName)
	{
		startSaving(fileName, cache);
	}
	
	/**
	 * The map is registered under the name before the saver starts, because the saver is given
	 * only the name. A second request for a name that is already being saved is dropped, not
	 * queued. savingStartTime later becomes lastSaveTime.
	 */
	private void startSaving(String fileName, AudioCacheMap cache)
	{
		if(fileName != null && fileName.length() > 0 && cache != null)
		{
			if(!fileName.equals(savingFileName))
			{
				Intent intentSave = new Intent(this, AudioCacheSaver.class);
				putCache(fileName, cache);
				intentSave.putExtra(EXTRA_FILENAME, fileName);
				savingFileName = fileName;
				savingStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intentSave);
			}
		}
	}
	
	final void loadFile(String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			if(!fileName.equals(loadingFileName))
			{
				Intent intentLoad = new Intent(this, AudioCacheLoader.class);
				intentLoad.putExtra(EXTRA_FILENAME, fileName);
				loadingFileName = fileName;
				startService(intentLoad);
				// Starting this load also satisfies a deferred request for the same file.
				if(fileName.equals(pendingFileName))
				{
					pendingFileName = "";
				}
			}
		}
	}
	
	/**
	 * If no map is registered for the file, a fresh empty map becomes current, is registered, and
	 * a load is requested. The LOADED reply then calls back here with merge set. Otherwise the
	 * registered map gets this service's listeners, can absorb the in-memory map, and becomes
	 * current.
	 */
	private void setCurrentFile(String fileName, boolean mergeWithGlobalCache)
	{
		AudioCacheMap fileCache = getCache(fileName);
		if(fileCache == null)
		{
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cache.statusListener = statusListener;
			putCache(fileName, cache);
			loadFile(fileName);
		}
		else
		{
			fileCache.deleteListener = deleteListener;
			fileCache.statusListener = statusListener;
			if(mergeWithGlobalCache)
			{
				if(cache != null && fileCache != cache)
				{
					fileCache.mergeFrom(cache);
				}
			}
			cache = fileCache;
		}
		currentFileName = fileName;
	}
	
	/**
	 * Selecting the current file does nothing. If another file was current, its map is registered
	 * and saved under the old name, and the new file is taken without merging. If no file was
	 * current yet, the new file is taken with merging, so items gathered before any selection are
	 * kept.
	 */
	public final void selectFile(String fileName)
	{
		if(fileName.length() > 0)
		{
			if(cache != null)
			{
				if(fileName.equals(currentFileName))
				{
					return;
				}
				else if(currentFileName != null && currentFileName.length() > 0)
				{
					putCache(currentFileName, cache);
					requestSave(currentFileName);
				}
				else
				{
					setCurrentFile(fileName, true);
					return;
				}
			}
			setCurrentFile(fileName, false);
		}
	}
	
	/**
	 * Skipped for the current file and for files already flagged as not found. It does not set
	 * loadingFileName, so it never blocks loadFile. The reply carries MERGE_AND_DELETE and is
	 * handled by the loader receiver.
	 */
	public final void loadAndMerge(String fileName)
	{
		if(fileName.length() > 0)
		{
			boolean fileNotFound = false;
			if(fileName.length() > 0)
			{
				SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
				if(preferences != null)
				{
					fileNotFound = preferences.getBoolean(PREF_PREFIX_NOTFOUND + fileName, false);
				}
			}
			if(!fileNotFound && !fileName.equals(currentFileName))
			{
				Intent intentLoad = new Intent(this, AudioCacheLoader.class);
				intentLoad.putExtra(EXTRA_FILENAME, fileName);
				intentLoad.putExtra("com.caldedex.sholawatmerdu.extra.MERGE_AND_DELETE", true);
				startService(intentLoad);
			}
		}
	}
	
	/**
	 * These setters forward to the current cache and do nothing once onDestroy has cleared it.
	 */
	public final void setItemSize(String key, int size)
	{
		if(cache != null)
		{
			cache.setSize(key, size);
		}
	}
	
	public final void setItemProgress(String key, int size, CacheItem.State status)
	{
		if(cache != null)
		{
			cache.setProgress(key, size, status);
		}
	}
	
	public final void setItemState(String key, CacheItem.State status)
	{
		if(cache != null)
		{
			cache.setState(key, status);
		}
	}
	
	public final void setItemPersistent(String key, boolean persistent)
	{
		if(cache != null)
		{
			cache.setPersistent(key, persistent);
		}
	}
	
	public final boolean queueDownload(String url)
	{
		return download(url, false, false, null);
	}
	
	final boolean isPendingDownload(String key)
	{
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}
	
	private void addPendingDownload(String key)
	{
		if(pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}
	
	/**
	 * The foreground notification is started only when the download is queued, so a cached item
	 * or a refused request leaves it alone. Returns false when the URL is empty or the device is
	 * offline.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URL that is already pending returns true without starting a new download or raising
		// foregroundCount.
		if(isPendingDownload(url))
		{
			return true;
		}
		else
		{
			if(cache != null && url != null && url.length() > 0)
			{
				// A cached URL whose file still exists is only marked READY and announced. If its
				// file is gone, a new download is started.
				if(!overwrite && cache.isCached(url))
				{
					String path = cache.getPath(url);
					File fl = new File(path);
					if(fl.exists())
					{
						cache.setState(url, CacheItem.State.READY);
                        broadcastAlreadyInCache(url, path);
						return true;
					}
				}
				// When offline, the method returns false and leaves the state and counter
				// unchanged.
				if(NetworkUtil.isOnline())
				{
					cache.setState(url, CacheItem.State.QUEUED);
					// mkdirs result is ignored; an existing directory is fine.
					File cacheDirectory = new File(cache.getDirectory());
					cacheDirectory.mkdirs();
					String tempPath = cache.getTempPath(url);
					cache.setTempPath(url, tempPath);
					Intent intentDownload = new Intent(this, FileDownloader.class);
					intentDownload.putExtra(EXTRA_FROM_URI, url);
					intentDownload.putExtra(EXTRA_TO_PATH, cache.getPath(url));
					intentDownload.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
					intentDownload.putExtra(EXTRA_AUTOPLAY, autoplay);
					// Tells the receivers which cache file this download was queued for.
					intentDownload.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
					intentDownload.putExtra("com.caldedex.sholawatmerdu.extra.TIMESTAMP", System.currentTimeMillis());
					if(autoplayIntent != null)
					{
						intentDownload.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
					}
					// The downloader always gets false here. The overwrite argument only decides
					// whether the cached check above is skipped.
					intentDownload.putExtra(EXTRA_OVERWRITE, false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					intentDownload.putStringArrayListExtra("com.caldedex.sholawatmerdu.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					// The foreground slot is taken before the downloader starts, so the decrement
					// on its completion broadcast always has a matching increment.
					startForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());
					startService(intentDownload);
					addPendingDownload(url);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Only a QUEUED or DOWNLOADING item gets a cancel request. The downloader's CANCELLED
	 * broadcast then updates the state and releases the slot.
	 */
	public final void cancelDownload(String url)
	{
		if(cache != null && url != null && url.length() > 0)
		{
			CacheItem.State status = cache.getState(url);
			if(status == CacheItem.State.QUEUED || status == CacheItem.State.DOWNLOADING)
			{
				Intent intent = new Intent("com.caldedex.sholawatmerdu.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
				intent.putExtra("com.caldedex.sholawatmerdu.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				startService(intent);
			}
		}
	}
	
	/**
	 * Returns false when the item is not cached. Otherwise it returns true at
	 * once, and the deletion outcome arrives later as DELETED or ERROR. A file that is already
	 * missing just has its flags reset, with no broadcast.
	 */
	public final boolean deleteCachedFile(final String filename)
	{
		if(cache != null && filename != null && filename.length() > 0)
		{
			if(cache.isCached(filename))
			{
				final String path = cache.getPath(filename);
				// An empty path skips any file work but still returns true.
				if(path != null && path.length() > 0)
				{
					File fl = new File(path);
					if(fl.exists())
					{
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback()
						{
							@Override
							public void onResult(boolean success)
							{
								if(success)
								{
									// After a successful delete, the item is kept as a
									// non-persistent READY entry rather than removed.
									cache.setPersistent(filename, false);
									cache.setState(filename, CacheItem.State.READY);
									broadcastDeleted(filename, path);
								}
								else
								{
									broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						deleteTask.execute(path);
					}
					else
					{
						cache.setPersistent(filename, false);
						cache.setState(filename, CacheItem.State.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Once the cache is null, lookups return empty values: CacheItem.empty(), false or "".
	 */
	public final CacheItem getCacheItem(String key)
	{
		if(cache != null)
		{
			return cache.getItem(key);
		}
		else
		{
			return CacheItem.empty();
		}
	}
	
	public final boolean hasItem(String key)
	{
		if(cache != null)
		{
			return cache.containsItem(key);
		}
		else
		{
			return false;
		}
	}
	
	public final boolean isItemCached(String key)
	{
		if(cache != null)
		{
			return cache.isCached(key);
		}
		else
		{
			return false;
		}
	}
	
	public final String getItemPath(String key)
	{
		if(cache != null)
		{
			return cache.getPath(key);
		}
		else
		{
			return "";
		}
	}
	
	public final String getItemName(String key)
	{
		if(cache != null)
		{
			return cache.getName(key);
		}
		else
		{
			return "";
		}
	}
	
	public final String getCacheDirectory()
	{
		if(cache != null)
		{
			return cache.getDirectory();
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * Every broadcast helper sends through LocalBroadcastManager, so only receivers in this
	 * process get it, and adds CATEGORY_DEFAULT to the intent.
	 */
	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
    /**
     * Generic error with an empty EXTRA_FILE, used when no key or message is known.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Error carrying the affected key in EXTRA_FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.caldedex.sholawatmerdu.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }
    
	final void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}
	
    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }
	
	@Override
	public IBinder onBind(Intent intent)
	{
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
        // broadcastManager must be set before the receivers register and before any broadcast
        // helper runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		// On Android O and later, a foreground notification needs an existing channel, so the
		// channel is created before any download can call startForeground.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// An empty map, or the shared EMPTY placeholder, is replaced by a fresh map that this
		// service owns.
		if(cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		
		cache.statusListener = statusListener;
		
        if(fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.caldedex.sholawatmerdu.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.caldedex.sholawatmerdu.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.caldedex.sholawatmerdu.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.caldedex.sholawatmerdu.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.caldedex.sholawatmerdu.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null)
            {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
	        }
        }
        
		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.caldedex.sholawatmerdu.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.caldedex.sholawatmerdu.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.caldedex.sholawatmerdu.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// The tracked names are reset when the receivers register, so no earlier name can
				// match a new reply.
				savingFileName = "";
			}
		}
		
		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.caldedex.sholawatmerdu.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.caldedex.sholawatmerdu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.caldedex.sholawatmerdu.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.caldedex.sholawatmerdu.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		
		if(updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.caldedex.sholawatmerdu.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.caldedex.sholawatmerdu.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.caldedex.sholawatmerdu.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
        // Receivers are unregistered before the final save, so the saver's reply to that save no
        // longer reaches this instance.
        if(fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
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
		
		saveCacheIfChanged();
		
		if(cache != null)
		{
			// Detaching the listeners stops a map still held in cachesByName from calling back
			// into a destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		
		super.onDestroy();
	}
	
    @Override
    public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again later.
		return true;
	}
	
	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
        final String action = intent.getAction();
		
        if(action.equals(ACTION_START))
		{
		}
		else if(action.equals(ACTION_SAVE_CACHE))
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without a file name, the current file is used; with neither, requestSave does
			// nothing.
			if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save happens only if there are unsaved changes;
			// otherwise it always happens.
			if(!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges())
			{
				requestSave(fileName);
			}
		}
		else if(action.equals(ACTION_LOAD_CACHE))
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			loadFile(fileName);
		}
		else if(action.equals(ACTION_SET_ITEM))
		{
		}
		else if(action.equals(ACTION_DOWNLOAD))
		{
			String url = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(url, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals(ACTION_DELETE))
		{
			String url = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(url);
		}
		// START_NOT_STICKY: if the process is killed, the service is not restarted until a new
		// start request arrives.
		return Service.START_NOT_STICKY;
    }
	
}
