/*
 * Static entry points that forward init and sendSavedCrashLog to the single CrashReportImpl
 * instance.
 */
package net.zalvovan.m.crashreport;

import android.content.Context;

public class CrashReport {
	
	public static void init(Context context)
	{
		CrashReportImpl impl = CrashReportImpl.getInstance();
		impl.init(context);
	}
	
	public static void sendSavedCrashLog()
	{
		CrashReportImpl impl = CrashReportImpl.getInstance();
		impl.sendSavedCrashLog();
	}
}
