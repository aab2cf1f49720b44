// Part of the simulated swipe sensor that stands in for the sensor SDK (see Fingerprint.java).
package com.validity.fingerprint;

public class FingerprintCore {
    public interface EventListener {
        void onEvent(FingerprintEvent event);
    }

    private EventListener mListener;

    public synchronized int registerListener(EventListener listener) {
        mListener = listener;
        return 0;
    }

    protected void sendEvent(int eventId, Object eventData) {
        EventListener listener;
        synchronized (this) {
            listener = mListener;
        }
        if (listener != null) {
            listener.onEvent(new FingerprintEvent(eventId, eventData));
        }
    }
}
