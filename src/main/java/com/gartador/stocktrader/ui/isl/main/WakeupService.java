/*
 * Background service that asks the system to keep it running. onStartCommand returns START_STICKY
 * so the service is recreated after being killed. onTaskRemoved sets an alarm that starts it again
 * about one second after the app's task is removed. It does not support binding.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.annotation.Nullable;

public class WakeupService extends Service {

    public WakeupService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; on such a restart
        // the intent passed in may be null.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // schedule a restart of this service shortly after the task is removed
        Intent restartServiceIntent = new Intent(getApplicationContext(), WakeupService.class);
        // Limiting the intent to this package keeps it aimed at this app's own service.
        restartServiceIntent.setPackage(getPackageName());

        PendingIntent restartServicePendingIntent;
        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there. FLAG_CANCEL_CURRENT drops any earlier pending restart with the same request code
        // 0.
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
            restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 0, restartServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 0, restartServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so the restart is delivered once at least one
        // second has passed and the device is awake.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started.
        return null;
    }
}
