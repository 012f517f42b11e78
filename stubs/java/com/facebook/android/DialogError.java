// Stand-in for the old Facebook Android SDK (v1): the sign-in dialog's error type.
package com.facebook.android;

public class DialogError extends Throwable {
}
