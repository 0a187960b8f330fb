/*
 * Runs a persisted periodic task through GcmNetworkManager that keeps the XMPP session alive:
 * scheduleRepeat registers it after login, onRunTask dispatches on its tag to ping, and ping asks
 * ConnectionHandler to rebuild the connection when the user is logged in and a network is up.
 * cancelAll removes every task of this service.
 */
package com.alpha.chatxmpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.TaskParams;

public class GcmService extends GcmTaskService {
    private static final String TAG = "GcmService";

    public static final String GCM_REPEAT_TAG = "repeat|[7201,1801]";

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        String tag = taskParams.getTag();
        // Only the repeat task's tag leads to a ping; other tags do nothing, and 0 is returned
        // either way.
        if (tag.equals(GCM_REPEAT_TAG)) {
            ping();
        }
        return 0;
    }

    public static void scheduleRepeat(Context context) {
        try {
            // setUpdateCurrent replaces any task already scheduled under the same tag, so calling
            // this on every login keeps one task, and setPersisted keeps it across reboots.
            PeriodicTask task = new PeriodicTask.Builder().setService(GcmService.class)
                    // repeat every 30 seconds
                    .setPeriod(30)
                            // the task may run up to 10 seconds early
                    .setFlex(10).setTag(GCM_REPEAT_TAG).setPersisted(true).setUpdateCurrent(true)
                    .setRequiredNetwork(0)
                    .setRequiresCharging(false).build();

            GcmNetworkManager.getInstance(context).schedule(task);
            Log.i(TAG, "repeating task scheduled");
        } catch (Exception e) {
            Log.e(TAG, "scheduling failed");
            e.printStackTrace();
        }

    }

    public static void cancelAll(Context context) {
        GcmNetworkManager.getInstance(context).cancelAllTasks(GcmService.class);
    }

    protected void ping() {
        SharedPreferences preferences = getSharedPreferences("savedValues", MODE_PRIVATE);
        // Reads the flag saved by ConnectionHandler.saveLoggedIn, so no ping happens before the
        // first successful login.
        boolean isLoggedIn = preferences.getBoolean("isLoggedIn", false);
        if (!isLoggedIn)
            return;
        if (!isNetworkAvailable())
            return;

        try {
            ConnectionHandler.getInstance(this).checkConnection();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        Log.i(TAG, "On new intent ping");
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isConnected()) {
            isAvailable = true;
        }
        return isAvailable;
    }

}
