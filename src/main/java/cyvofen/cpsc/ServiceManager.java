/*
 * Starts IMService using the application context, kept instead of the caller's so that no activity
 * is held; each getInstance call makes a new manager.
 */
package cyvofen.cpsc;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the app's background service, {@link IMService}.
 */
public class ServiceManager {
    private final Context context;

    private ServiceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ServiceManager getInstance(Context context) {
        return new ServiceManager(context);
    }

    public void startService() {
        context.startService(new Intent(context, IMService.class));
    }
}
