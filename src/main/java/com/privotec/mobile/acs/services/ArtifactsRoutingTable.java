package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;

// routes artifacts to their servers; the repository holds one
@Singleton
public class ArtifactsRoutingTable {
}
