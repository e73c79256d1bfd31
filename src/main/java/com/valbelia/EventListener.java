/*
 * Implements Listener by storing a name and ignoring onEvent, while onStoppingRecordEvent just
 * logs the array length.
 */
package com.valbelia;

import android.util.Log;

/**
 * A simple implementation of {@link Listener}.
 */
public class EventListener implements Listener {
    String name;

    public EventListener(String listenName){
        name = listenName;
    }

    @Override
    public void onEvent(String string) {

    }

    /**
     * data must not be null, since its length is read.
     */
    public void onStoppingRecordEvent(byte[] data){
        Log.d("onStoppingRecordEvent",Integer.toString(data.length));
    }
}
