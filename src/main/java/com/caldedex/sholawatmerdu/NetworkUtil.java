/*
 * Reports whether any network interface other than loopback is up; it sends no traffic, so an
 * interface that is up may still reach nothing.
 */
package com.caldedex.sholawatmerdu;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtil
{
	private NetworkUtil()
	{
	}

	/**
	 * True when some network interface other than the loopback one is up.
	 */
	public static boolean isOnline()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if(networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch(SocketException e)
		{
		}
		// An error while listing or querying the interfaces counts as offline.
		return false;
	}
}
