/*
 * Binder that hands a local service to in-process clients while holding it only weakly; getService
 * returns null once the service is collected.
 */
package com.velvevex.android.photos.sync;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class LocalServiceBinderWeak<TService> extends Binder {
	
	@SuppressWarnings("unused")
	private static final String TAG = "LocalServiceBinderWeak";
	
	private WeakReference<TService> mWeakService;


	public LocalServiceBinderWeak(TService service) {
		mWeakService = new WeakReference<TService>(service);
	}

	public TService getService() {
		return mWeakService.get();
	}

}
