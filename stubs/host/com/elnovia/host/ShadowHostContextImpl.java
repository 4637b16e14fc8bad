/*
 * Stand-in for the system side of Context.startService and Context.bindService: a Robolectric
 * shadow of android.app.ContextImpl (the base of every Activity, Service, Application and
 * receiver context) that keeps Robolectric's recording and passes each call on to ServiceHost.
 * Activate it with @Config(shadows = ShadowHostContextImpl.class) or robolectric.properties
 * "shadows=com.elnovia.host.ShadowHostContextImpl".
 */
package com.elnovia.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowHostContextImpl extends ShadowContextImpl {

	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		ComponentName name = super.startService(service);
		ServiceHost.start(service);
		return name;
	}

	@Implementation
	@Override
	protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
		ServiceHost.bind(service);
		return super.bindService(service, conn, flags);
	}
}
