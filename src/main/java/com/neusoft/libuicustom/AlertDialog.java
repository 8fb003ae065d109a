package com.neusoft.libuicustom;

import android.content.Context;
import android.view.View;

/**
 * ConfirmDialog with the confirm button only: a message the user acknowledges.
 */
public class AlertDialog extends ConfirmDialog
{
	public AlertDialog(Context context)
	{
		super(context);
		cancelButton.setVisibility(View.GONE);
	}
}
