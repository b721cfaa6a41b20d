package com.caldedex.sholawatmerdu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads each requested EXTRA_FROM_URI, one at a time, into a temporary file beside EXTRA_TO_PATH
 * and moves it there once complete. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR,
 * each with the request's extras. CANCEL stops that URL's running transfer and skips it while queued.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.caldedex.sholawatmerdu.FileDownloader.action.CANCEL";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.caldedex.sholawatmerdu.extra.UNACCEPTABLE_MIME_TYPES",
		EXTRA_ERROR_MESSAGE = "com.caldedex.sholawatmerdu.extra.ERROR_MESSAGE";

	// The requests queued or running; cancelling one takes it out
	private final Set<Intent> pending = Collections.synchronizedSet(new HashSet<Intent>());
	private volatile Intent current;
	private volatile HttpURLConnection connection;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Runs on the main thread, so a CANCEL is handled at once, while a download runs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(ACTION_CANCEL.equals(intent.getAction()))
		{
			String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			for(Intent request : pending.toArray(new Intent[0]))
			{
				if(url != null && url.equals(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)) && pending.remove(request))
				{
					if(request == current)
					{
						final HttpURLConnection running = connection;
						if(running != null)
						{
							// disconnect may wait for a blocked read to return, so it gets a thread of its own
							new Thread()
							{
								@Override
								public void run()
								{
									running.disconnect();
								}
							}.start();
						}
						new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH) + ".tmp").delete();
					}
					send("CANCELLED", request, new Intent());
				}
			}
		}
		else
		{
			pending.add(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A CANCEL, or a request cancelled while queued
		if(!pending.contains(intent))
		{
			return;
		}
		current = intent;
		File to = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		File temp = new File(to.getPath() + ".tmp");
		String error = null;
		HttpURLConnection c = null;
		try
		{
			c = (HttpURLConnection)new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			connection = c;
			String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if(accept != null)
			{
				c.setRequestProperty("Accept", accept);
			}
			int code = c.getResponseCode();
			if(code / 100 != 2)
			{
				throw new IOException("HTTP " + code + " " + c.getResponseMessage());
			}
			String type = c.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				throw new IOException("Unacceptable content type " + type);
			}
			long total = Math.max(c.getContentLength(), 0);
			long done = 0;
			long sent = 0;
			send("DOWNLOADING", intent, new Intent());
			to.getParentFile().mkdirs();
			try(InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(temp))
			{
				byte[] buffer = new byte[8192];
				int count;
				while(pending.contains(intent) && (count = in.read(buffer)) >= 0)
				{
					out.write(buffer, 0, count);
					done += count;
					// At most four progress reports a second
					if(System.currentTimeMillis() - sent >= 250)
					{
						sent = System.currentTimeMillis();
						send("PROGRESS", intent, new Intent()
							.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
							.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
					}
				}
			}
			if(done < total)
			{
				throw new IOException("Incomplete download: " + done + " of " + total + " bytes");
			}
		}
		catch(IOException e)
		{
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		finally
		{
			current = null;
			connection = null;
			if(c != null)
			{
				c.disconnect();
			}
		}
		// Whichever takes the request out of pending first, this or a CANCEL, decides its end
		if(!pending.remove(intent))
		{
			temp.delete();
			return;
		}
		if(error == null)
		{
			to.delete();
			if(temp.renameTo(to))
			{
				send("DOWNLOADED", intent, new Intent());
				return;
			}
			error = "Unable to move " + temp + " to " + to;
		}
		temp.delete();
		send("ERROR", intent, new Intent().putExtra(EXTRA_ERROR_MESSAGE, error));
	}

	private void send(String what, Intent request, Intent extras)
	{
		Intent intent = new Intent("com.caldedex.sholawatmerdu.FileDownloader.broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
