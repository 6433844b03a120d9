package com.privotec.mobile.acs.services;

import java.io.File;

// where a repository update is stored
public class ArtifactsUpdateContext {
    public File repositoryHome;
}
