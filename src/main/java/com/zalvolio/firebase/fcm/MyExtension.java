/*
 * Keeps the context AIR last created in a static field so static code can send events through
 * toDispatch without holding a context; createContext replaces it and dispose clears it.
 */
package com.zalvolio.firebase.fcm;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The class the AIR runtime loads. AS3_CONTEXT is set while AIR runs and null once it is closed.
 */
public class MyExtension implements FREExtension {

    public static MyContext AS3_CONTEXT;

    @Override
    public void initialize() {}

    @Override
    public FREContext createContext(String $extId) {
        // A second createContext replaces the first, so events reach only the newest context.
        AS3_CONTEXT = new MyContext();
        return AS3_CONTEXT;
    }

    @Override
    public void dispose() {
        AS3_CONTEXT = null;
    }

    /**
     * Sends an event to AIR. With AIR closed there is no one to receive it, and it is dropped.
     */
    public static void toDispatch(String $code, String $level) {
        if(AS3_CONTEXT != null){
            AS3_CONTEXT.dispatchStatusEventAsync($code, $level);
        }
    }
}
