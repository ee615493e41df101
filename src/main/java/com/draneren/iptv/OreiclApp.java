package com.draneren.iptv;

import androidx.multidex.MultiDexApplication;

/** Inicializa datos que deben existir antes que cualquier Activity. */
public class OreiclApp extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any Activity is created.
        I18n.init(this);
    }
}
