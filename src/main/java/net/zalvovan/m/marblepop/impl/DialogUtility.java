package net.zalvovan.m.marblepop.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogUtility {
	/** A two-button alert; it can't be cancelled, so one of its buttons always runs. */
	public static void showAlertDialog(Activity activity, int dialogId, String message, String positiveText, String negativeText,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		// The second argument is a theme resource, so dialogId must name a theme, or be 0 for the
		// default.
		new AlertDialog.Builder(activity, dialogId)
				.setMessage(message)
				.setPositiveButton(positiveText, positiveListener)
				.setNegativeButton(negativeText, negativeListener)
				.setCancelable(false)
				.show();
	}
}
