package com.caldedex.sholawatmerdu;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: records EXTRA_KEY as downloaded and kept at EXTRA_PATH in the cache file named
 * by EXTRA_AUDIO_CACHE_FILENAME, through the map registered for that file or else the file itself,
 * then broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.goForeground(this, 2);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String result = "ERROR";
		try
		{
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if(cache == null)
			{
				try
				{
					cache = AudioCacheMap.read(this, fileName);
				}
				catch(FileNotFoundException e)
				{
					cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			cache.setPersistent(key, true);
			cache.getItem(key).path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
			cache.setState(key, CacheItem.State.DOWNLOADED);
			cache.write(this, fileName);
			result = "SAVED";
		}
		catch(Exception e)
		{
		}
		AudioCacheSaver.reply(this, "com.caldedex.sholawatmerdu.AudioCacheUpdater.broadcast." + result, intent);
	}
}
