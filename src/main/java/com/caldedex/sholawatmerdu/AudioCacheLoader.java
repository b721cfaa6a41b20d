package com.caldedex.sholawatmerdu;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the app's private file named by EXTRA_FILENAME into a new map, registers it with
 * AudioCacheService.putCache, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "LOADED";
		try
		{
			AudioCacheService.putCache(fileName, AudioCacheMap.read(this, fileName));
		}
		catch(FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch(Exception e)
		{
			result = "ERROR";
		}
		AudioCacheSaver.reply(this, "com.caldedex.sholawatmerdu.AudioCacheLoader.broadcast." + result, intent);
	}
}
