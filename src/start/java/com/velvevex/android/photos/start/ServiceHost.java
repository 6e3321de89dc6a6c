package com.velvevex.android.photos.start;

import android.app.Application;

/**
 * Robolectric stands in for the Android host here, and left to itself it does not bind services
 * as the host does. The host creates a bound service when it is first bound, destroys it once it
 * is stopped and no longer bound (a later bind gets a new instance), and tells a connection that
 * its service is gone only when the service's process dies, never because the app unbound it.
 * Robolectric does exactly that for the services that the manifest declares when
 * robolectric.bindRealServices is set.
 */
public final class ServiceHost {

	private ServiceHost() {
	}

	public static void createServices(Application app) {
		System.setProperty("robolectric.bindRealServices", "true");
	}
}
