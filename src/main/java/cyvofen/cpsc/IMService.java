/*
 * Polls the IM server from a handler on the main thread: every five seconds the runnable asks
 * ChatMessageService for a background download, then reschedules itself until the service is
 * destroyed.
 */
package cyvofen.cpsc;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.cyvofen.im.service.biz.ChatMessageService;

/**
 * Background service: every few seconds it downloads the messages waiting on the IM server.
 */
public class IMService extends Service {
    private static final long DOWNLOAD_INTERVAL = 5000;

    private final Handler handler = new Handler();
    private final Runnable download = new Runnable() {
        public void run() {
            ChatMessageService.getInstance().downloadContactMessage();
            handler.postDelayed(this, DOWNLOAD_INTERVAL);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clearing first means repeated start commands keep one polling loop instead of adding
        // another; START_STICKY lets the system restart the service after killing it.
        handler.removeCallbacks(download);
        handler.postDelayed(download, DOWNLOAD_INTERVAL);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(download);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
