package com.caldedex.sholawatmerdu;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.getCache) into the app's
 * private file of that name, then broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		goForeground(this, 1);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		try
		{
			if(cache != null)
			{
				cache.write(this, fileName);
				result = "SAVED";
			}
		}
		catch(Exception e)
		{
		}
		reply(this, "com.caldedex.sholawatmerdu.AudioCacheSaver.broadcast." + result, intent);
	}

	/**
	 * A service started with startForegroundService must go foreground. It uses the channel that
	 * AudioCacheService creates; each service passes its own notification id.
	 */
	static void goForeground(Service service, int id)
	{
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.status_downloading))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build());
	}

	static void reply(Context context, String action, Intent request)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
