package com.velvevex.android.photos.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric stands in for the Android host here, and it creates no service by itself: this does
 * the host's part for the services that the manifest declares: it creates each one and hands its
 * binder to whoever binds it.
 */
public final class ServiceHost {

	private static final List<ServiceController<?>> sServices = new ArrayList<ServiceController<?>>();

	private ServiceHost() {
	}

	@SuppressWarnings("unchecked")
	public static void createServices(Application app) throws Exception {
		sServices.clear();
		// The host tells a connection that its service is gone only when the service's process
		// dies, never because the app unbound it.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		ServiceInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_SERVICES).services;
		for (ServiceInfo info : declared) {
			Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(info.name);
			ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass).create();
			sServices.add(controller);
			Intent intent = new Intent(app, serviceClass);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, serviceClass), controller.get().onBind(intent));
		}
	}
}
