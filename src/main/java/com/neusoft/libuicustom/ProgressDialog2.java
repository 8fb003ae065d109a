/*
 * Shows an untitled dialog with a title text, a progress bar and a cancel button. ProgressViews
 * binds those views when the dialog is built and handles the cancel click, which dismisses the
 * dialog and then calls the listener given to setCancelListener. Callers take the progress bar
 * from getProgressBar to update it.
 */
package com.neusoft.libuicustom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialog2 extends Dialog
{
	final ProgressViews				views	=	new ProgressViews();
	View.OnClickListener			cancelListener	=	null;
	
	public ProgressDialog2(Context context)
	{
		super(context, R.style.snap_confirm_dialog);

		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		View		view	=	LayoutInflater.from(context).inflate(R.layout.snap_progress_dialog, null );
		views.bindViews(view);

		setContentView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
	}
	
	public void setCancelListener(View.OnClickListener listener)
	{
		this.cancelListener	=	listener;
	}
	
	/**
	 * Resolves the string resource and passes it to the text overload, which writes to the
	 * layout's title view because the window has no title bar.
	 */
	@Override
	public void setTitle(int titleId)
	{
		setTitle(getContext().getString(titleId));
		
	}
	
	@Override
	public void setTitle(CharSequence titleText)
	{
		views.titleView.setText(titleText);
		
	}
	
	class ProgressViews implements View.OnClickListener
	{
		Button				cancelButton;
		TextView			titleView;
		ProgressBar			progressBar	;
		
		public void bindViews(View view)
		{
			this.cancelButton	=	(Button) view.findViewById(R.id.btnCancel);
			this.titleView	=	(TextView)view.findViewById(R.id.tvTitle);
			this.cancelButton.setOnClickListener(this);
			this.progressBar	=	(ProgressBar)view.findViewById(R.id.progressBar1);
			
		}
		
		public void onClick(View view)
		{
			if (view.equals(cancelButton))
			{
				// Dismisses before calling the listener, so the listener runs with the dialog
				// already closing.
				dismiss();
				
				if (cancelListener != null)
					cancelListener.onClick(view);
				
			}
		}

	}
	
	public ProgressBar getProgressBar()
	{
		return views.progressBar;
		
	}
	
	/**
	 * GONE removes the button from the layout, not only from view.
	 */
	public void hideCancelButton()
	{
		if (views != null && views.cancelButton != null)
		{
			views.cancelButton.setVisibility(View.GONE);
		}
	}

}
