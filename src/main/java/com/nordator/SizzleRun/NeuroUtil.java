/*
 * Shows a short toast with the given message in the given context.
 */
package com.nordator.SizzleRun;

import android.content.Context;
import android.widget.Toast;

public class NeuroUtil {
	public static void makeToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
