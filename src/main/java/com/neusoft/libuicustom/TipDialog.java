package com.neusoft.libuicustom;

import android.content.Context;

/**
 * The one-button AlertDialog under the name some callers use.
 */
public class TipDialog extends AlertDialog
{
	public TipDialog(Context context)
	{
		super(context);
	}
}
