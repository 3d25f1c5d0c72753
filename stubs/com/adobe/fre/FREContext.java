// Stand-in for the AIR runtime's Java API (not served): an extension context. The host (the AIR
// runtime; here the example and the tests) attaches the app's Activity and receives the events.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {

    /** The host's side of dispatchStatusEventAsync. */
    public interface StatusEventListener {
        void onStatusEvent(String code, String level);
    }

    private Activity activity;
    private StatusEventListener listener;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    /** Host side: the Activity AIR runs in, and who receives this context's events. */
    public void attach(Activity activity, StatusEventListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public Activity getActivity() {
        return activity;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        // Calls the listener at once on the calling thread, whereas AIR queues the event for
        // ActionScript.
        if (listener != null) {
            listener.onStatusEvent(code, level);
        }
    }
}
