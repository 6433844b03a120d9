package com.privotec.mobile.acs.services;

import java.io.File;

// a repository artifact named by its fully qualified name "group:name[:version]"
public class Artifact {

    private final String[] mParts;

    private Artifact(String[] parts) {
        mParts = parts;
    }

    public static Artifact createFromFQN(String fqn) {
        return new Artifact(fqn.split(":"));
    }

    // group/name/version, the group's dots as folders
    public String getRelativePath() {
        StringBuilder path = new StringBuilder(mParts[0].replace('.', File.separatorChar));
        for (int i = 1; i < mParts.length; i++) {
            path.append(File.separator).append(mParts[i]);
        }
        return path.toString();
    }
}
