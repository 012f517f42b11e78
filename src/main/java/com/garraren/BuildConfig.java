package com.garraren;

public final class BuildConfig {
	/** Whether the build type is debug or not. */
	public final static boolean DEBUG = false;
}
