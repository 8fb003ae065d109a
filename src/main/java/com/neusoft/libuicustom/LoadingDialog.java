/*
 * Shows a loading dialog with an animated image, but waits 500 ms before it appears so that quick
 * work finishes without a brief flash. show and dismiss do not act directly; they post tasks to a
 * handler on the looper of the thread that built the dialog. dismiss removes a pending show task
 * before it posts the dismissal, so a dialog dismissed within the delay never appears.
 */
package com.neusoft.libuicustom;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class LoadingDialog extends Dialog 
{
	public LoadingDialog(Context context)
	{
		super(context,R.style.snap_loading_dialog);
		
        View		v	=	LayoutInflater.from(context).inflate(R.layout.snap_loading_dialog, null );
        
        ViewGroup		loadingView	=	(ViewGroup)v.findViewById(R.id.snapDlgView);
        imageView	=	(ImageView)v.findViewById(R.id.imgLoading);
        animation	=	AnimationUtils.loadAnimation(context, R.anim.snap_loading_animation);
        
        setContentView(loadingView, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
        													android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        // The handler exists only if the constructing thread has a looper, such as the main
        // thread, and show and dismiss both rely on it.
        if (Looper.myLooper() != null)
        	handler	=	new LoadingHandler(this);         
	}
	
	static class LoadingHandler extends Handler
	{
		/**
		 * Holds the dialog weakly, so the handler does not keep it in memory.
		 */
		WeakReference<LoadingDialog>	owner;
		
		LoadingHandler(LoadingDialog owner)
		{
			this.owner	=	new WeakReference<LoadingDialog>(owner);
			
		}
		
	}
	
	  private Handler		handler;
      long	animDuration	=	500;
      ImageView				imageView;
      Animation				animation;
      
      Runnable				showTask	=	new Runnable() {
		
		@Override
		public void run() 
		{
			LoadingDialog.this.performShow();
		}
	};
	
      Runnable				dismissTask	=	new Runnable() {
		
		@Override
		public void run() {
			
			LoadingDialog.this.performDismiss();
			
		}
	};
	
      public void performShow()
      {
    	  // Skipping this when the dialog is already visible keeps the animation from restarting.
    	  if (!isShowing())
    		{
    			imageView.startAnimation(animation);
    			super.show();
    		}
    		
      }
      
      public void performDismiss()
      {
    	  super.dismiss();
      }
      
      
	@Override
	public void show()
	{		

		handler.postDelayed(showTask, animDuration);
		

	}

	@Override
	public void dismiss()
	{
		handler.removeCallbacks(showTask);
		// Posting the dismissal instead of calling it directly makes it run on the handler's
		// thread after any messages already queued.
		handler.post(dismissTask);
		
	}
}
