/*
 * Carries the service that created it; getService returns that same object typed as a plain
 * Service, for the caller to cast.
 */
package com.garvalix.tajwidmp3;

import android.app.Service;
import android.os.Binder;

/**
 * Binder of the app's local services (AudioService, AudioCacheService): a connection takes the
 * service itself from it.
 */
public class ServiceBinder extends Binder {
	private final Service service;

	public ServiceBinder(Service service) {
		super();
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
