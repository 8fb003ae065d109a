package com.neusoft.libuicustom;

import android.content.Context;

/**
 * The one-button AlertDialog under the name some callers use.
 */
public class NoticeDialog extends AlertDialog
{
	public NoticeDialog(Context context)
	{
		super(context);
	}
}
