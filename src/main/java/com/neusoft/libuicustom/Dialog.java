package com.neusoft.libuicustom;

import android.content.Context;

/**
 * The one-button AlertDialog under the name some callers use.
 */
public class Dialog extends AlertDialog
{
	public Dialog(Context context)
	{
		super(context);
	}
}
