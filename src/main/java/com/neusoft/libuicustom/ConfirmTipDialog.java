package com.neusoft.libuicustom;

import android.content.Context;

/**
 * The one-button AlertDialog under the name some callers use.
 */
public class ConfirmTipDialog extends AlertDialog
{
	public ConfirmTipDialog(Context context)
	{
		super(context);
	}
}
