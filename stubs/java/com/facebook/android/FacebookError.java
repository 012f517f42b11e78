// Stand-in for the old Facebook Android SDK (v1): the sign-in service's error type.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
