package com.neusoft.libuicustom;

import android.content.Context;

/**
 * The one-button AlertDialog under the name some callers use.
 */
public class MessageDialog extends AlertDialog
{
	public MessageDialog(Context context)
	{
		super(context);
	}
}
