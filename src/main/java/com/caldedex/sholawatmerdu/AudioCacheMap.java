package com.caldedex.sholawatmerdu;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by URL, oldest first. Past its capacity the oldest item is dropped, and its file,
 * if there is one, is deleted and reported to deleteListener. Its written form, shared by
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, is a JSON array of the items.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDelete(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteCallback deleteListener;
	public CacheListener.StatusListener statusListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteCallback deleteListener)
	{
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>()
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				if(size() <= capacity)
				{
					return false;
				}
				CacheItem item = eldest.getValue();
				File file = new File(item.path);
				if(file.exists())
				{
					boolean deleted = file.delete();
					if(AudioCacheMap.this.deleteListener != null)
					{
						AudioCacheMap.this.deleteListener.onDelete(item.key, item.path, deleted);
					}
				}
				return true;
			}
		};
	}

	// The item of the key, added when the map does not hold it yet
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if(item == null)
		{
			item = new CacheItem(key, getName(key), getPath(key));
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean containsItem(String key)
	{
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.State getState(String key)
	{
		return getItem(key).state;
	}

	public void setState(String key, CacheItem.State state)
	{
		CacheListener.StatusListener listener = null;
		synchronized(this)
		{
			CacheItem item = item(key);
			if(item.state != state)
			{
				item.state = state;
				listener = statusListener;
			}
		}
		// Called outside the lock, as the listener may reach back into the map
		if(listener != null)
		{
			listener.onStatusChanged(key, state);
		}
	}

	public void setProgress(String key, int progress, CacheItem.State state)
	{
		synchronized(this)
		{
			item(key).progress = progress;
		}
		setState(key, state);
	}

	public synchronized void setSize(String key, int size)
	{
		item(key).size = size;
	}

	public synchronized void setPersistent(String key, boolean persistent)
	{
		item(key).persistent = persistent;
	}

	public synchronized void setTempPath(String key, String tempPath)
	{
		item(key).tempPath = tempPath;
	}

	/**
	 * True when the item's file was downloaded and is kept.
	 */
	public synchronized boolean isCached(String key)
	{
		return getItem(key).persistent;
	}

	/**
	 * The item's file name, for a new item the last segment of the URL's path.
	 */
	public synchronized String getName(String key)
	{
		CacheItem item = items.get(key);
		if(item != null)
		{
			return item.name;
		}
		String name = key.replaceFirst("[?#].*", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^\\w.-]|^\\.", "_");
		return name.length() > 0 ? name : Integer.toHexString(key.hashCode());
	}

	public synchronized String getPath(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.path : new File(getDirectory(), getName(key)).getPath();
	}

	public String getTempPath(String key)
	{
		return getPath(key) + ".tmp";
	}

	/**
	 * The app's folder in the shared Music folder of external storage.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "com.caldedex.sholawatmerdu").getPath();
	}

	/**
	 * Takes in the other map's items; an item of the other map replaces one of the same key.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		ArrayList<CacheItem> merged;
		synchronized(other)
		{
			merged = new ArrayList<>(other.items.values());
		}
		synchronized(this)
		{
			for(CacheItem item : merged)
			{
				items.put(item.key, item);
			}
		}
	}

	/**
	 * Reads the app's private file of that name into a new map.
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(InputStream in = context.openFileInput(fileName))
		{
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) > 0)
			{
				bytes.write(buffer, 0, count);
			}
		}
		JSONArray array = new JSONArray(bytes.toString("UTF-8"));
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		for(int i = 0; i < array.length(); i++)
		{
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem(object.getString("key"), object.getString("name"), object.getString("path"));
			item.tempPath = object.optString("tempPath");
			item.size = object.getInt("size");
			item.progress = object.getInt("progress");
			item.state = CacheItem.State.valueOf(object.getString("state"));
			item.persistent = object.getBoolean("persistent");
			cache.items.put(item.key, item);
		}
		return cache;
	}

	/**
	 * Writes the map into the app's private file of that name. Writes are serialized, so that two
	 * writers of one file cannot mix their contents.
	 */
	void write(Context context, String fileName) throws IOException, JSONException
	{
		JSONArray array = new JSONArray();
		synchronized(this)
		{
			for(CacheItem item : items.values())
			{
				array.put(new JSONObject()
					.put("key", item.key)
					.put("name", item.name)
					.put("path", item.path)
					.put("tempPath", item.tempPath)
					.put("size", item.size)
					.put("progress", item.progress)
					.put("state", item.state.name())
					.put("persistent", item.persistent));
			}
		}
		synchronized(AudioCacheMap.class)
		{
			try(OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
			{
				out.write(array.toString().getBytes("UTF-8"));
			}
		}
	}
}
