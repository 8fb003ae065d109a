/*
 * Shows a list of titled rows in an untitled dialog and runs the chosen row's listener when it is
 * tapped. Callers add every item with addItem, then call layoutItems to put the rows into the menu
 * layout. The rows list is shared: layoutItems attaches rows in the order they were added, and the
 * row click listener searches the same list to find which item was tapped before it dismisses the
 * dialog.
 */
package com.neusoft.libuicustom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ContextMenuDialog 
	extends Dialog 
{
	LayoutInflater				inflater		=	null;
	LinearLayout				menuLayout		=	null;
	/**
	 * Each row pairs an item with its inflated view, kept in the order the items were added.
	 */
	List<ContextMenuRow>		rows			=	new ArrayList<ContextMenuRow>();
	
	public ContextMenuDialog(Context context)
	{
		super(context, R.style.snap_confirm_dialog);
		
		inflater	=	(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		menuLayout	=	(LinearLayout) inflater.inflate(R.layout.snap_context_menu_dialog, null);
		
		setContentView(menuLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ));
		
		// set menu background

		Drawable		backgroud	=	context.getResources().getDrawable(R.drawable.snap_popmenu_bg);
		menuLayout.setBackgroundDrawable(backgroud);
		menuLayout.setMinimumWidth(context.getResources().getDimensionPixelSize(R.dimen.width_context_menu_row));
	}

	public void addItem(ContextMenuItem item)
	{
		// Inflated with no parent, so the row view stays detached until layoutItems adds it to the
		// menu layout.
		ContextMenuRow	row	=	new ContextMenuRow(item, inflater.inflate(R.layout.snap_widget_context_menu_row, null));
		rows.add(row);
	}
	
	/**
	 * Items added after this call are not shown, because rows are attached to the layout only
	 * here.
	 */
	public void layoutItems()
	{
		int	height	=	this.getContext().getResources().getDimensionPixelSize(R.dimen.height_context_menu_row);
		
		for(int i = 0; i < rows.size(); i++)
		{
			ContextMenuRow	row	=	rows.get(i);
			LinearLayout.LayoutParams	params	=	new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
			
			menuLayout.addView(row.view, params);
			
			View		line	=	row.view.findViewById(R.id.v_line);
			// Only the last row hides its separator line; with three rows, rows 0 and 1 show it
			// and row 2 does not.
			if ( i == rows.size() - 1 )
			{
				line.setVisibility(View.GONE);
			} else
				line.setVisibility(View.VISIBLE);
		}
	}
	
	private final View.OnClickListener rowClickListener	=	new View.OnClickListener() {
		
		public void onClick(View rowView) {

			for( ContextMenuRow row : rows )
			{
				// Rows are matched by their view; the item's listener runs first, then the dialog
				// dismisses even when no listener is set.
				if ( rowView.equals(row.view))
				{
					if (row.item.clickListener != null)
					{
						row.item.clickListener.onClick(rowView);
						
					}
					
					break;
					
				}
				
			}

			dismiss();

		}
		
	};
	
	private class ContextMenuRow
	{
		private View		view		;
		private ContextMenuItem		item;
		
		public ContextMenuRow(ContextMenuItem newItem, View rowView)
		{
			this.item	=	newItem;
			this.view	=	rowView;
			rowView.setAlpha(0.85f);
	
			TextView		title	=	(TextView)rowView.findViewById(R.id.tv_title);
			title.setText(newItem.getTitle());
			rowView.setOnClickListener(rowClickListener);
			rowView.setClickable(true);
		}

	}
	
	public static class ContextMenuItem
	{
		String						title			;
		View.OnClickListener		clickListener	;
		
		public ContextMenuItem()
		{
			
		}
		
		public ContextMenuItem(String title, View.OnClickListener clickListener)
		{
			this.title	=	title;
			this.clickListener	=	clickListener;
		}
		
		public String getTitle()
		{
			return title;
		}
		
	}
	
}
