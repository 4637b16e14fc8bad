/*
 * Stand-in for the system's service dispatch, built with the tests and the start only. Robolectric
 * records startService and bindService but creates no service; once install() has run, this
 * creates MusicPlayService on the first start or bind, delivers each started intent to its
 * onStartCommand (posted to the main looper, as the system does), answers bindService with the
 * service's binder, and destroys the service when it has stopped itself. ShadowHostContextImpl
 * routes the calls here.
 */
package com.elnovia.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elnovia.gp2.MusicPlayService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class ServiceHost {
	static final String TAG = "ServiceHost";

	static boolean installed;
	static ServiceController<MusicPlayService> controller;
	static int startId;

	/** Starts dispatching; call at the start of each test (it also resets). */
	public static void install() {
		reset();
		installed = true;
	}

	/** Forgets the service and stops dispatching, so the next test starts clean. */
	public static void reset() {
		installed = false;
		controller = null;
		startId = 0;
	}

	/** The running service, or null when none has been created or it has stopped. */
	public static MusicPlayService getService() {
		return controller == null ? null : controller.get();
	}

	private static MusicPlayService create() {
		if (controller == null) {
			Log.i(TAG, "create MusicPlayService");
			controller = Robolectric.buildService(MusicPlayService.class).create();
			startId = 0;
		}
		return controller.get();
	}

	static void start(final Intent intent) {
		if (!installed) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				MusicPlayService service = create();
				Log.i(TAG, "deliver " + intent.getAction());
				service.onStartCommand(intent, 0, ++startId);
				if (shadowOf(service).isStoppedBySelf()) {
					Log.i(TAG, "destroy MusicPlayService (stopped itself)");
					controller.destroy();
					controller = null;
				}
			}
		});
	}

	static void bind(Intent intent) {
		if (!installed) return;
		MusicPlayService service = create();
		Log.i(TAG, "bind " + intent.getComponent());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(service, MusicPlayService.class), service.onBind(intent));
	}
}
