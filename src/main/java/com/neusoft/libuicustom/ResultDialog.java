package com.neusoft.libuicustom;

import android.content.Context;

/**
 * The one-button AlertDialog under the name some callers use.
 */
public class ResultDialog extends AlertDialog
{
	public ResultDialog(Context context)
	{
		super(context);
	}
}
