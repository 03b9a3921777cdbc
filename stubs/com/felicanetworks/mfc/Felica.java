/*
 * Stand-in for the Osaifu-Keitai chip's FeliCa service library (com.felicanetworks.mfc), not the
 * vendor's class: a plain replacement written from this app's calls so that the code runs without
 * the chip.
 */
package com.felicanetworks.mfc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The chip's service. Binding it gives a LocalBinder whose getInstance() hands out this Felica.
 * The chip's state is static, as there is one chip: it is initialised and unlocked, and a phone to
 * push to is in range, unless a run or test says otherwise with setInitialized, setLocked or
 * setReceiverInRange. getLastPushSegment gives what the chip last pushed.
 */
public class Felica extends Service {

    private static volatile boolean initialized = true;
    private static volatile boolean locked = false;
    private static volatile boolean receiverInRange = true;
    private static PushSegment lastPushSegment = null;

    /** Binder of this service, handing out the Felica. */
    public class LocalBinder extends Binder {
        public Felica getInstance() {
            return Felica.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    /**
     * Activates the chip for this app. The listener's finished() follows on the main looper.
     * @param permits the app's permits
     * @param listener gets the answer
     */
    public void activateFelica(final String[] permits, final FelicaEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.finished();
            }
        });
    }

    /** Ends the activation. */
    public void inactivateFelica() throws FelicaException {
    }

    /**
     * Opens the chip.
     * @throws FelicaException (8, 31) not initialised, (8, 55) locked
     */
    public void open() throws FelicaException {
        if (!initialized) throw new FelicaException(8, 31);
        if (locked) throw new FelicaException(8, 55);
    }

    /** Closes the chip. */
    public void close() throws FelicaException {
    }

    /**
     * Pushes the segment to the phone held to this one; the chip keeps it as the last push.
     * @throws FelicaException (3, 7) no phone in range yet, try again
     */
    public void push(final PushSegment segment) throws FelicaException {
        if (!receiverInRange) throw new FelicaException(3, 7);
        synchronized (Felica.class) {
            lastPushSegment = segment;
        }
    }

    /**
     * @return whether the chip's RF can be used: true unless the chip is locked
     */
    public boolean getRFSState() throws FelicaException {
        return !locked;
    }

    /** For a run or test: whether the chip is initialised (true at first). */
    public static void setInitialized(final boolean value) {
        initialized = value;
    }

    /** For a run or test: whether Osaifu-Keitai is locked (false at first). */
    public static void setLocked(final boolean value) {
        locked = value;
    }

    /** For a run or test: whether a phone to push to is in range (true at first). */
    public static void setReceiverInRange(final boolean value) {
        receiverInRange = value;
    }

    /** For a run or test: the segment the chip last pushed, null before any push. */
    public static synchronized PushSegment getLastPushSegment() {
        return lastPushSegment;
    }
}
