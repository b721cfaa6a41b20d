/*
 * Listener types for the audio cache; AudioCacheMap.setState calls StatusListener only when a
 * state changes.
 */
package com.caldedex.sholawatmerdu;

public interface CacheListener
{
	interface StatusListener
	{
		void onStatusChanged(String name, CacheItem.State state);
	}
}
