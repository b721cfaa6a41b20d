package com.caldedex.sholawatmerdu;

import android.os.Binder;

/**
 * The binder a bound client gets from a local service, to reach the service itself.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
