package com.caldedex.sholawatmerdu;

/**
 * One entry of an AudioCacheMap, keyed by the URL of its track.
 */
public class CacheItem
{
	public enum State
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public final String key;
	public final String name;
	public String path;
	public String tempPath = "";
	public int size;
	public int progress;
	public State state = State.READY;
	public boolean persistent;

	CacheItem(String key, String name, String path)
	{
		this.key = key;
		this.name = name;
		this.path = path;
	}

	/**
	 * Stands for a key the cache does not hold.
	 */
	public static CacheItem empty()
	{
		return new CacheItem("", "", "");
	}
}
