package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

/**
 * Plays Android's part under Robolectric, which only records the services an app starts: each
 * started service is created once and handed its intents, bound services get their binders, and
 * the main looper runs until a condition holds.
 */
final class Services {
	private final Application app=RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> running=new HashMap<String, ServiceController<? extends Service>>();
	private final Set<String> bound=new HashSet<String>();
	private int startId;

	/** LocalBroadcastManager is one per process; each test's app starts with a new one. */
	Services() {
		try {
			Field instance=LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T get(Class<T> serviceClass) {
		ServiceController<? extends Service> controller=running.get(serviceClass.getName());
		if (controller==null) {
			controller=Robolectric.buildService(serviceClass).create();
			running.put(serviceClass.getName(), controller);
		}
		return (T)controller.get();
	}

	/** Creates the service that the app will bind to, and hands its binder to the binding. */
	<T extends Service> T bind(Class<T> serviceClass) {
		T service=get(serviceClass);
		bound.add(serviceClass.getName());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
				service.onBind(new Intent(app, serviceClass)));
		return service;
	}

	void stop(Class<? extends Service> serviceClass) {
		running.remove(serviceClass.getName()).destroy();
	}

	/** Collects the local broadcasts of the given actions, each named prefix+name. */
	List<Intent> listen(String prefix, String... names) {
		final List<Intent> received=new CopyOnWriteArrayList<Intent>();
		IntentFilter filter=new IntentFilter();
		for (String name : names) {
			filter.addAction(prefix+name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/** The first of the intents whose action ends with the name and whose extra, if given, has the value. */
	static Intent find(List<Intent> intents, String name, String extra, String value) {
		for (Intent intent : intents) {
			if (intent.getAction().endsWith("."+name) && (extra==null || value.equals(intent.getStringExtra(extra)))) {
				return intent;
			}
		}
		return null;
	}

	/** Runs the main looper and the started services until the condition holds, for 10 s at most. */
	void runUntil(Callable<Boolean> condition) throws Exception {
		long end=System.currentTimeMillis()+10000;
		while (System.currentTimeMillis()<end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent; (intent=shadowOf(app).getNextStartedService())!=null; ) {
				if (intent.getAction()==null && bound.contains(intent.getComponent().getClassName())) {
					continue; // Robolectric records a bindService as a start
				}
				get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
				running.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(5);
		}
		fail("timed out");
	}
}
