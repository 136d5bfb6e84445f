// Stand-in for org.simalliance.openmobileapi.SEService (Open Mobile API, a secure element of the device).
// This device has no secure element readers: the service connects and lists none.
package org.simalliance.openmobileapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SEService {

    public interface CallBack {
        void serviceConnected(SEService service);
    }

    private boolean connected;

    /** Connects, then tells the callback on the main thread. */
    public SEService(Context context, final CallBack listener) {
        // Connected at once, before the callback; the Open Mobile API connects only when its
        // system service binds.
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.serviceConnected(SEService.this);
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public Reader[] getReaders() {
        if (!connected) {
            throw new IllegalStateException("service not connected to system");
        }
        return new Reader[0];
    }

    public void shutdown() {
        connected = false;
    }
}
