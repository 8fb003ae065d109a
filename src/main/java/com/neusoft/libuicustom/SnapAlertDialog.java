package com.neusoft.libuicustom;

import android.content.Context;

/**
 * The one-button AlertDialog under the name some callers use.
 */
public class SnapAlertDialog extends AlertDialog
{
	public SnapAlertDialog(Context context)
	{
		super(context);
	}
}
