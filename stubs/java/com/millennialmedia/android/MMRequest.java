// Stand-in for the Millennial Media 5 SDK MMRequest: an empty request.
package com.millennialmedia.android;

public class MMRequest {
}
