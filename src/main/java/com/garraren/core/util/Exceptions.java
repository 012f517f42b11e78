/*
 * Exception helpers: convert logs the stack trace when CoreApp allows logging and returns
 * unchecked exceptions as they are, wrapping checked ones in a RuntimeException that copies their
 * message and stack trace, while ignore only logs.
 */
package com.garraren.core.util;

import android.util.Log;

import com.garraren.core.CoreApp;

public class Exceptions {

	public static RuntimeException convert( Exception e ){
		if (CoreApp.canLog()) Log.i("ExceptionClass", Log.getStackTraceString(e));
		final RuntimeException re;
		if ( e instanceof RuntimeException ){
			re = (RuntimeException) e;
		}else {
			re = new RuntimeException( e.getMessage() );
			re.setStackTrace(e.getStackTrace());
			CoreApp.printStackTrace(re);
		}
		return re;
	}

	public static void ignore(Exception ex){
		if (CoreApp.canLog()) Log.i("IGNORE", "This exception is ignorable.", ex);
	}
}
