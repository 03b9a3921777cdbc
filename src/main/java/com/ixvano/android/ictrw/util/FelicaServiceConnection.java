/*
 * Keeps one application-wide binding to the Felica service and hands the bound object to
 * FelicaUtil. boundContext doubles as the bound flag: connect binds only while it is null, and
 * disconnect clears it before unbinding. setContext must run before the first connect, which reads
 * context. Binding is asynchronous, so connect returns false at first and the later
 * onServiceConnected finishes the work.
 */
package com.ixvano.android.ictrw.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.felicanetworks.mfc.Felica;

/**
 * Singleton binding of the chip's Felica service. On connection it hands the Felica to FelicaUtil
 * and activates it; FelicaUtil's listener then runs the stored continuation.
 */
public class FelicaServiceConnection implements ServiceConnection {
    /** Log tag */
    private static final String TAG = FelicaServiceConnection.class.getSimpleName();

    /** FelicaServiceConnection instance */
    private static final FelicaServiceConnection instance = new FelicaServiceConnection();
    /** Context */
    private Context context;
    /** Context the service is bound with, null while unbound */
    private Context boundContext = null;

    /**
     * Constructor
     */
    private FelicaServiceConnection() {
    }

    /**
     * get instance
     * @return return FelicaServiceConnection instance
     */
    public static FelicaServiceConnection getInstance() {
        return instance;
    }

    /** Initialize: drops a bind that has not connected yet, so the next connect() binds anew */
    public void init() {
        // A bind still pending when init runs is dropped, while one that has connected stays.
        if (boundContext != null && !FelicaUtil.getInstance().isConnectedFelica()) {
            disconnect();
        }
    }

    /**
     * Set Context
     * @param context Context
     */
    public void setContext(final Context context) {
        this.context = context;
    }

    /**
     * Connect (bind) the Felica service
     * @return return true when already connected; false while the bind is under way
     * @throws Exception the service can not be bound
     */
    public boolean connect() throws Exception {
        if (boundContext != null) {
            // Already bound or binding: no second bind is made, and the result is whatever
            // FelicaUtil's isConnectedFelica gives.
            return FelicaUtil.getInstance().isConnectedFelica();
        }
        // Bound with the application context, so the binding outlives the calling Activity.
        Context appContext = context.getApplicationContext();
        // Set before the bind and kept even when the bind fails, so only a later disconnect clears
        // it.
        boundContext = appContext;
        if (!appContext.bindService(new Intent(appContext, Felica.class), this, Context.BIND_AUTO_CREATE)) {
            throw new Exception("Felica service can not be bound");
        }
        return false;
    }

    /**
     * Disconnect (unbind) the Felica service. FelicaUtil's Felica is cleared, so the next connect()
     * binds again.
     */
    public void disconnect() {
        FelicaUtil.getInstance().setFelica(null);
        if (boundContext != null) {
            Context bound = boundContext;
            // Cleared before unbindService, so a repeated disconnect does nothing.
            boundContext = null;
            try {
                bound.unbindService(this);
            } catch (IllegalArgumentException e) {
                // a bind that failed leaves nothing registered
                Log.w(TAG, "## " + e.getMessage());
            }
        }
    }

    // ServiceConnection -------
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is the service's LocalBinder, so the Felica is taken straight from it and
        // activated at once.
        FelicaUtil.getInstance().setFelica(((Felica.LocalBinder) service).getInstance());
        FelicaUtil.getInstance().activateFelica();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The service is gone; the binding stays until disconnect().
        FelicaUtil.getInstance().setFelica(null);
    }
    // ServiceConnection -------
}
