package com.privotec.mobile.acs.services;

// a resource of an artifact on the server
public class ArtifactResource {
    public String etag;
}
