package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Replacement for the task scheduler's service (play-services-gcm is not served here).
 * GcmNetworkManager starts it with the task's tag; each start runs onRunTask on a thread of its own.
 */
public abstract class GcmTaskService extends Service {

	static final String EXTRA_TAG = "tag";

	public void onInitializeTasks() {
	}

	public abstract int onRunTask(TaskParams params);

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String tag = intent == null ? null : intent.getStringExtra(EXTRA_TAG);
		if (tag == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				onRunTask(new TaskParams(tag));
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
