package com.neusoft.libuicustom;

import android.content.Context;

/**
 * The one-button AlertDialog under the name some callers use.
 */
public class SnapTipDialog extends AlertDialog
{
	public SnapTipDialog(Context context)
	{
		super(context);
	}
}
