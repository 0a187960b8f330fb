package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Replacement for the task scheduler (play-services-gcm is not served here): a scheduled periodic
 * task starts its service with the task's tag every period, from the main looper, until it is
 * cancelled.
 */
public class GcmNetworkManager {

	private static GcmNetworkManager instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, Runnable> scheduled = new HashMap<String, Runnable>();

	private GcmNetworkManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized GcmNetworkManager getInstance(Context context) {
		if (instance == null)
			instance = new GcmNetworkManager(context);
		return instance;
	}

	/**
	 * A task whose tag is already scheduled replaces it only with setUpdateCurrent.
	 */
	public synchronized void schedule(final PeriodicTask task) {
		final String key = task.service.getName() + "/" + task.tag;
		if (scheduled.containsKey(key)) {
			if (!task.updateCurrent)
				return;
			handler.removeCallbacks(scheduled.get(key));
		}
		Runnable run = new Runnable() {
			@Override
			public void run() {
				context.startService(new Intent(context, task.service).putExtra(GcmTaskService.EXTRA_TAG, task.tag));
				handler.postDelayed(this, task.period * 1000);
			}
		};
		scheduled.put(key, run);
		handler.postDelayed(run, task.period * 1000);
	}

	public synchronized void cancelAllTasks(Class<? extends GcmTaskService> service) {
		Iterator<Map.Entry<String, Runnable>> it = scheduled.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Runnable> e = it.next();
			if (e.getKey().startsWith(service.getName() + "/")) {
				handler.removeCallbacks(e.getValue());
				it.remove();
			}
		}
	}
}
