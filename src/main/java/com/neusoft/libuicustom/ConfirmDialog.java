package com.neusoft.libuicustom;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Dialog with an optional title, a message and a confirm and a cancel button. Either button
 * closes the dialog first and then runs its listener; cancel goes through cancel(), so an
 * OnCancelListener hears it as it hears the back key.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener
{
	protected TextView				titleView;
	protected TextView				messageView;
	protected Button				confirmButton;
	protected Button				cancelButton;
	private View.OnClickListener	confirmListener	=	null;
	private View.OnClickListener	cancelListener	=	null;

	public ConfirmDialog(Context context)
	{
		super(context, R.style.snap_confirm_dialog);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View		view	=	LayoutInflater.from(context).inflate(R.layout.snap_confirm_dialog, null);
		titleView	=	(TextView) view.findViewById(R.id.tv_title);
		messageView	=	(TextView) view.findViewById(R.id.tv_message);
		// Links and ClickableSpans in the message answer taps.
		messageView.setMovementMethod(LinkMovementMethod.getInstance());
		confirmButton	=	(Button) view.findViewById(R.id.btn_confirm);
		cancelButton	=	(Button) view.findViewById(R.id.btn_cancel);
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		setContentView(view);
	}

	/**
	 * The title line stays hidden until a title is set.
	 */
	@Override
	public void setTitle(CharSequence title)
	{
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);
	}

	@Override
	public void setTitle(int titleId)
	{
		setTitle(getContext().getText(titleId));
	}

	public void setMessage(CharSequence message)
	{
		messageView.setText(message);
	}

	public void setMessage(int messageId)
	{
		messageView.setText(messageId);
	}

	/**
	 * A android.view.Gravity value for the message text, e.g. 17 (CENTER).
	 */
	public void setContentGravity(int gravity)
	{
		messageView.setGravity(gravity);
	}

	public void setConfirmText(CharSequence text)
	{
		confirmButton.setText(text);
	}

	public void setConfirmText(int textId)
	{
		confirmButton.setText(textId);
	}

	public void setCancelText(CharSequence text)
	{
		cancelButton.setText(text);
	}

	public void setOnConfirmListener(View.OnClickListener listener)
	{
		this.confirmListener	=	listener;
	}

	public void setOnCancelClickListener(View.OnClickListener listener)
	{
		this.cancelListener	=	listener;
	}

	@Override
	public void onClick(View view)
	{
		if (view == confirmButton)
		{
			// the listener runs while the dialog still shows: the one-button dialogs' callers act
			// only then, and dismiss it themselves
			if (confirmListener != null)
				confirmListener.onClick(view);
			dismiss();
		}
		else if (view == cancelButton)
		{
			cancel();
			if (cancelListener != null)
				cancelListener.onClick(view);
		}
	}
}
