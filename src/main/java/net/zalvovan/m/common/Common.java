/*
 * Holds the SDK version string and returns it unchanged.
 */
package net.zalvovan.m.common;

public class Common
{
	/** sdk version */
	public static final String VERSION = "1.2.2_r3";

	public static String getVersion()
	{
		return VERSION;
	}
}
