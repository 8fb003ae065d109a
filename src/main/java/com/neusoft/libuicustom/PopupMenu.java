/*
 * Builds a popup window that lists rows, each with an icon and a title, and calls the chosen row's
 * listener. Callers add rows with addItem, then call buildMenu once; buildMenu creates the
 * container, sets width, focus, background and animation, attaches the rows in order and makes the
 * height equal to the total row height. Tapping a row finds its item in the shared items list,
 * runs that item's listener and dismisses the popup.
 */
package com.neusoft.libuicustom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PopupMenu extends PopupWindow 
{
	private Context				context         =   null;
	private LinearLayout		menuContainer	=	null;
	LayoutInflater				inflater		=	null;
	private Drawable			background		=	null;
	List<PopupMenuItem>			items			=	new ArrayList<PopupMenu.PopupMenuItem>();
	private int					width;
	
    public PopupMenu(Context context)
    {
        super(context);
        this.context = context;
        inflater	=	(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
    }
    
    public void addItem(int titleId, int iconId, View.OnClickListener listener)
    {
    	PopupMenuItem		item	=	new PopupMenuItem();
    	item.listener	=	listener;
    	// menuContainer is null until buildMenu runs, so calling addItem first makes inflate
    	// return the detached row view itself, which buildMenu then attaches.
    	item.view	=	inflater.inflate(R.layout.snap_widget_popup_menu_row2, menuContainer);
    	ImageView			iconImage	=	(ImageView) item.view.findViewById(R.id.img_icon);
    	iconImage.setImageResource(iconId);

		TextView			titleText	=	(TextView) item.view.findViewById(R.id.tv_title);
		titleText.setText(titleId);
		
		item.view.setOnClickListener(itemClickListener);
		item.view.setClickable(true);
		
		items.add(item);
    }
    
    public void buildMenu()
    {
    	
		menuContainer	=	(LinearLayout) inflater.inflate(R.layout.snap_widget_popup_menu, null)
				.findViewById(R.id.snap_pop_menu);

		setContentView(menuContainer);
		
        // A width of zero means the width comes from the row width dimension resource.
        if (width == 0)
        	width	=	context.getResources().getDimensionPixelSize(R.dimen.width_pop_menu_row);
        setWidth(width);
        // A focusable popup receives key events, such as back, while it is shown.
        setFocusable(true);

		background = context.getResources().getDrawable(R.drawable.snap_popmenu_bg);
		setBackgroundDrawable(background);
        setAnimationStyle(R.style.pop_menu_anim_style);

		// On a touch release, the popup dismisses if the touch's y, relative to the container,
		// lies above the container's top offset; returning true consumes every touch on the
		// container.
		menuContainer.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent event)
			{
				
				int		top	=	menuContainer.findViewById(R.id.snap_pop_menu).getTop();
				int		y	=	((int)event.getY());
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if (y < top)
					{
						dismiss();
					}
				}
				
				return true;
				
			}
		});
		
    	// Height is rows times row height; four rows of height 48 give 192.
    	int		rowHeight	=	context.getResources().getDimensionPixelSize(R.dimen.height_pop_menu_row);
    	int		totalHeight	=	0;
    	for( int i = 0; i < items.size(); i++)
    	{
    		PopupMenuItem item	=	items.get(i);
			LinearLayout.LayoutParams	params	=	new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);

			menuContainer.addView(item.view, params);
			
			View		line	=	item.view.findViewById(R.id.v_line);
			// Only the last row hides its separator line.
			if ( i == items.size() - 1 )
			{
				line.setVisibility(View.GONE);
			} else
				line.setVisibility(View.VISIBLE);  		
			
			totalHeight	+=	rowHeight;
    	}
    	
    	setHeight(totalHeight);
    	
    }
    
    private final View.OnClickListener itemClickListener	=	new View.OnClickListener() {
		
		public void onClick(View rowView) {

			// Items are matched by their row view; the listener, if any, runs before the popup
			// dismisses.
			for( PopupMenuItem item : items )
			{
				if ( rowView.equals(item.view))
				{
					if (item.listener != null)
					{
						item.listener.onClick(rowView);
						
					}
					
					break;
					
				}
				
			}

			dismiss();

		}
		
	};
	
    private class PopupMenuItem
    {
    	View.OnClickListener			listener;
    	View							view	;
    }
    
}
