/*
 * Holds app-wide constants; currently only the free-version flag.
 */
package com.teltavio.jarvis.home;

public interface JarvisHomeConstant {

	final public static boolean IS_FREE_VERSION = true;

}
