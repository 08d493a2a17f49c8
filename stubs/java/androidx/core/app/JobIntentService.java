/*
 * Stand-in for androidx.core's JobIntentService (Google's androidx repository cannot be reached
 * here): a Service that runs onHandleWork for each intent it is started with, off the main thread,
 * and stops once that work is done.
 */
package androidx.core.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobIntentService extends Service {
    protected abstract void onHandleWork(Intent intent);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onHandleWork(intent);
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
