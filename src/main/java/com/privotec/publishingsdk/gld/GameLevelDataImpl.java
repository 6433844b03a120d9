/*
 * Resolves a level data file name to a path by trying two names, the language-qualified one and
 * then the plain one, against two sources in turn. init sets the language and base directory and
 * must run before getFilePath, or the candidates are built from nulls. setLanguage changes only
 * the language, which affects later lookups.
 */
package com.privotec.publishingsdk.gld;

import android.content.Context;
import android.util.Log;

import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.GameLevelData;
import com.privotec.publishingsdk.services.RuntimeConfig;

import java.io.IOException;
import java.io.InputStream;

// The game's level data: each file is taken from the runtime-config bundle when it holds it,
// else from the level data shipped in the assets under localBaseDir. Files of the current
// language (<language>/<file>) come before the common ones.
public class GameLevelDataImpl implements GameLevelData, Language {
    private static final String TAG = GameLevelDataImpl.class.getSimpleName();

    private Context mContext;
    private String mLanguage;
    private String mLocalBaseDir;

    protected GameLevelDataImpl(Context context) {
        mContext = context;
    }

    public void init(String language, String localBaseDir) {
        mLanguage = language;
        mLocalBaseDir = localBaseDir;
    }

    @Override
    public void setLanguage(String language) {
        mLanguage = language;
    }

    @Override
    public String getFilePath(String fileName) {
        String[] candidates = { mLanguage + "/" + fileName, fileName };
        // The runtime config is fetched on each call, so one that arrives later is used at once;
        // when it is null, the lookup goes straight to the assets.
        RuntimeConfig runtimeConfig = ServiceManager.instance().getRuntimeConfig();

        // Both names are tried in the bundle before either is tried in the assets. For
        // "levels.json" in "fr", the order is bundle fr/levels.json, bundle levels.json, asset
        // <base>/fr/levels.json, then asset <base>/levels.json.
        for (String candidate : candidates) {
            String path = runtimeConfig == null ? null : runtimeConfig.relativeToAbsolute(candidate);
            if (path != null) {
                return path;
            }
        }
        for (String candidate : candidates) {
            String path = mLocalBaseDir + "/" + candidate;
            if (isAsset(path)) {
                return path;
            }
        }
        Log.d(TAG, "getFilePath: no level data file " + fileName);
        // Null means neither source holds either name, and the caller must handle that.
        return null;
    }

    /**
     * Tests existence by opening the asset and closing it at once; any IOException, including a
     * missing file, counts as absent.
     */
    private boolean isAsset(String path) {
        try {
            InputStream stream = mContext.getAssets().open(path);
            stream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
