/*
 * Holds a fixed version string that getVersion returns unchanged.
 */
package com.yunos.cloudkit.version;

public class Version {
	
	private static String mVersionStr = "v0.0.0";
	
	public static String getVersion() {
		return mVersionStr;
	}
}
