package com.neusoft.libuicustom;

import android.content.Context;

/**
 * The one-button AlertDialog under the name some callers use.
 */
public class RemindDialog extends AlertDialog
{
	public RemindDialog(Context context)
	{
		super(context);
	}
}
