// Stand-in for the Fyber 8 SDK RequestError: why a request failed (the stand-in's requests do not fail).
package com.fyber.requesters;

public class RequestError {
}
