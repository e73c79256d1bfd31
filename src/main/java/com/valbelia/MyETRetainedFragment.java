/*
 * Holds a core conductor reference in a fragment kept across activity recreation, so the conductor
 * outlives configuration changes such as rotation.
 */
package com.valbelia;

import android.app.Fragment;
import android.os.Bundle;

public class MyETRetainedFragment extends Fragment {
    private MyETCoreConductor core;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public void setCoreConductor(MyETCoreConductor conductor) {
        core = conductor;
    }

    public MyETCoreConductor getCoreConductor() {
        return core;
    }

}
