package com.privotec.mobile.acs.services.di;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

// keeps the application's root injector: the first call creates it, later calls reuse it
public class DI {

    private static Injector rootInjector;

    public static synchronized Injector createInjector(Module module, Module... modules) {
        if (rootInjector == null) {
            Module[] all = new Module[modules.length + 1];
            all[0] = module;
            System.arraycopy(modules, 0, all, 1, modules.length);
            rootInjector = Guice.createInjector(all);
        }
        return rootInjector;
    }

    public static Injector getRootInjector() {
        return rootInjector;
    }
}
