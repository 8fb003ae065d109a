package com.neusoft.libuicustom;

import android.content.Context;

/**
 * The one-button AlertDialog under the name some callers use.
 */
public class CustomDialog extends AlertDialog
{
	public CustomDialog(Context context)
	{
		super(context);
	}
}
