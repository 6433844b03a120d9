/*
 * Wraps the Context it is built with and exposes that Context and three of its folders: external
 * files, cache, and a named private folder.
 */
package com.privotec.mobile.acs.services;

import android.content.Context;

import java.io.File;

public class ApplicationService {

    private Context context;

    public ApplicationService(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public File getExternalFilesDir() {
        return context.getExternalFilesDir(null);
    }

    public File getCacheDir() {
        return context.getCacheDir();
    }

    public File getPrivateDir(String name) {
        return context.getDir(name, Context.MODE_PRIVATE);
    }
}
