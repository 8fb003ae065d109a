package com.neusoft.libuicustom;

import android.content.Context;

/**
 * The one-button AlertDialog under the name some callers use.
 */
public class NoAuthDialog extends AlertDialog
{
	public NoAuthDialog(Context context)
	{
		super(context);
	}
}
