/*
 * A GridView that shows icon-and-text cells from a list of GridItem values, draws optional cell
 * borders over its children and grows to full height inside wrap_content parents. All data and
 * settings live in one private GridAdapter that initAttributes creates and installs, and the
 * view's item, loader, layout and border methods forward to it. Callers add items and then call
 * notifyDataChanged, because adding alone does not refresh the grid. Each cell is inflated from a
 * layout resource whose img_icon must be a CircleImageView and whose tv_title must be a TextView,
 * and the icon is bound according to the runtime type of the item's icon object.
 */
package com.neusoft.libuicustom;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.snap.views.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SnapIconTextGridView extends GridView {

	public void clearItems() {
		adapter.clearItems();
	}

	/**
	 * Appends the given items after the existing ones and does not refresh; call notifyDataChanged
	 * afterwards so the grid redraws.
	 */
	public void addItems(List<GridItem> tips) {
		adapter.addItems(tips);

	}

	public void notifyDataChanged() {
		adapter.notifyDataSetChanged();
	}

	public ImageLoader getImageLoader() {
		return adapter.getImageLoader();
	}

	public void setImageLoader(ImageLoader imageLoader) {
		adapter.setImageLoader(imageLoader);
	}

	private GridAdapter adapter;

	public SnapIconTextGridView(Context context) {
		super(context);
		this.initAttributes(context, null);
	}

	public SnapIconTextGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initAttributes(context, attrs);
	}

	public SnapIconTextGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initAttributes(context, attrs);
	}

	@TargetApi(21)
	public SnapIconTextGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.initAttributes(context, attrs);
	}

	/**
	 * Runs from every constructor, and the null check keeps a single adapter. Without attrs the
	 * layout id stays 0 and the border width stays 0, so a grid built in code needs setLayoutId
	 * before any items are shown.
	 */
	private void initAttributes(Context context, AttributeSet attrs) {
		if (adapter == null) {
			adapter = new GridAdapter(context);
		}
		setAdapter(adapter);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SnapIconTextGridView);
			String adapterLayoutName = a.getString(R.styleable.SnapIconTextGridView_gridItemLayout);
			int adapterViewType;
			// Maps the gridItemLayout string to a cell layout; an unknown or missing name selects
			// the plain icon-text layout.
			if ("task_grid_item".equals(adapterLayoutName)) {
				adapterViewType = R.layout.snap_widget_gridview_item_icon_text_task;
			} else if (("contact_friend_grid_item".equals(adapterLayoutName))) {
				adapterViewType = R.layout.snap_widget_gridview_item_icon_text_contact_friend;
			} else if (("meeting_mem_grid_item".equals(adapterLayoutName))) {
				adapterViewType = R.layout.snap_widget_gridview_item_meeting_mem;
			} else {
				adapterViewType = R.layout.snap_widget_gridview_item_icon_text;
			}
			// A border width of 0, the default, turns off border drawing in dispatchDraw; the
			// colour defaults to the grid_line colour resource.
			int gridBorderWidth = a.getDimensionPixelSize(R.styleable.SnapIconTextGridView_gridBorderWidth, 0);
			int gridBorderColor = a.getColor(R.styleable.SnapIconTextGridView_gridBorderColor,
					context.getResources().getColor(R.color.grid_line));
			this.setLayoutId(adapterViewType);
			this.setGridBorderWidth(gridBorderWidth);
			this.setGridBorderColor(gridBorderColor);
			a.recycle();
		}
	}

	public int getLayoutId() {
		return adapter.getLayoutId();
	}

	public void setLayoutId(int layoutId) {
		if (adapter != null) {
			adapter.setLayoutId(layoutId);
		}
	}

	public int getGridBorderColor() {
		return adapter.getGridBorderColor();
	}

	public void setGridBorderColor(int gridBorderColor) {
		if (adapter != null) {
			adapter.setGridBorderColor(gridBorderColor);
		}
	}

	public int getGridBorderWidth() {
		return adapter.getGridBorderWidth();
	}

	public void setGridBorderWidth(int gridBorderWidth) {
		adapter.setGridBorderWidth(gridBorderWidth);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With wrap_content height, a very large AT_MOST spec makes GridView measure every row and
		// take their summed height, instead of the single-row height it uses for an unspecified
		// spec.
		if (this.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			// 不要外部无限制父布局出现了GridView无限高的现象，这里将高度固定为2^29-1
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Move events are consumed here, while down and up events still pass through, so taps on
		// cells keep working.
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// 吞掉移动事件，网格本身不滚动
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Borders are drawn after the children so the lines sit on top of the cell content.
		super.dispatchDraw(canvas);
		if (this.getGridBorderWidth() > 0 && this.getChildCount() > 0) {
			View firstView = this.getChildAt(0);
			// The column count comes from the first child's width, so this assumes equal-width
			// cells and counts only attached children; for example, a 300 px grid with 100 px
			// cells gives col 3.
			int col = this.getWidth() / firstView.getWidth();
			int count = this.getChildCount();
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(this.getGridBorderColor());
			paint.setStrokeWidth(this.getGridBorderWidth());
			if (count > 0) {
				// Example with col 3 and count 7: cells 2 and 5 end a row and get only a bottom
				// line. Cell 6 lies past 7 - 7 % 3 = 6, in the partial last row, and gets only a
				// right line. Cells 0, 1, 3 and 4 get both a right and a bottom line.
				for (int i = 0; i < count; i++) {
					View child = this.getChildAt(i);
					// 画右侧的一竖对空间
					if ((i + 1) % col == 0) {
						canvas.drawLine(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom(), paint);
					} else if (i + 1 > count - (count % col)) {
						// 画最后一行剩余空白
						canvas.drawLine(child.getRight(), child.getTop(), child.getRight(), child.getBottom(), paint);
					} else {
						canvas.drawLine(child.getRight(), child.getTop(), child.getRight(), child.getBottom(), paint);
						canvas.drawLine(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom(), paint);
					}
				}

				// Top edge of the first row: only indexes below col are drawn, and then the loop
				// stops.
				for (int i = 0; i < count; i++) {
					if (i < col) {
						View child = this.getChildAt(i);
						canvas.drawLine(child.getLeft(), child.getTop(), child.getRight(), child.getTop(), paint);
					} else {
						break;
					}
				}
				// Bottom edge of the last row, drawn one pixel higher. With col 3, a count of 7
				// starts at index 6 and a count of 6 starts at index 3.
				for (int i = (count % col == 0 ? count - col : count - (count % col)); i < count; i++) {
					View child = this.getChildAt(i);
					canvas.drawLine(child.getLeft(), child.getBottom() - 1, child.getRight(), child.getBottom() - 1, paint);
				}
			}
		}
	}

	/**
	 * Data for one cell. The adapter reads clickListener and clickable directly, and getViewType
	 * picks the cell layout, falling back to the grid's layout id when it is null.
	 */
	public static class GridItem {
		ItemClickListener clickListener;
		/**
		 * The icon may be null, an Integer drawable resource id, a String URL handed to the
		 * ImageLoader, a Drawable or a Bitmap; any other type sets nothing.
		 */
		private Object icon;
		private String text;
		private Object tag;
		private Integer viewType = null;
		/**
		 * Passed as-is to setRectRoundRadius on every bind; it does not affect which layout is
		 * inflated.
		 */
		private Integer viewTypeOverride;
		private boolean selected = false;
		private boolean clickable = true;

		Integer getViewTypeOverride() {
			return viewTypeOverride;
		}

		public void setViewTypeOverride(Integer viewTypeOverride) {
			this.viewTypeOverride = viewTypeOverride;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public void setClickable(boolean clickable) {
			this.clickable = clickable;
		}

		public void setClickListener(ItemClickListener clickListener) {
			this.clickListener = clickListener;
		}

		public Object getIcon() {
			return icon;
		}

		public void setIcon(Object icon) {
			this.icon = icon;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public Object getTag() {
			return tag;
		}

		public void setTag(Object tag) {
			this.tag = tag;
		}

		public Integer getViewType() {
			return viewType;
		}

		public interface ItemClickListener {
			void onItemClick(View view, GridItem item);
		}

	}

	/**
	 * Image hooks: loadImage receives the icon view on every bind before the icon is set, and
	 * loadImageUrl receives String icons.
	 */
	public interface ImageLoader {
		void loadImage(ImageView imageview);

		void loadImageUrl(String url, ImageView imageview);
	}

	private static class GridAdapter extends BaseAdapter {

		/**
		 * getView indexes this list by position, so its contents must match what GridView was last
		 * told through notifyDataSetChanged.
		 */
		private final List<GridItem> items = new ArrayList<>();

		private Context context;
		private int layoutId;
		private ImageLoader imageLoader;

		// 画每一小格的边框颜色和粗细
		private int gridBorderColor;
		private int gridBorderWidth = 0;

		public GridAdapter(Context context) {
			this.context = context;
		}

		public int getGridBorderColor() {
			return gridBorderColor;
		}

		public void setGridBorderColor(int gridBorderColor) {
			this.gridBorderColor = gridBorderColor;
		}

		public int getGridBorderWidth() {
			return gridBorderWidth;
		}

		public void setGridBorderWidth(int gridBorderWidth) {
			this.gridBorderWidth = gridBorderWidth;
		}

		public int getLayoutId() {
			return layoutId;
		}

		public void setLayoutId(int layoutId) {
			this.layoutId = layoutId;
		}

		public ImageLoader getImageLoader() {
			return imageLoader;
		}

		public void setImageLoader(ImageLoader imageLoader) {
			this.imageLoader = imageLoader;
		}

		public void addItems(List<GridItem> tips) {
			items.addAll(tips);
		}

		public void clearItems() {
			items.clear();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * An item's own view type is used if set, otherwise the grid's layoutId, and getView
		 * inflates that same resource id.
		 */
		@Override
		public int getItemViewType(int position) {
			GridItem item = items.get(position);
			if (item.getViewType() != null) {
				return item.getViewType();
			}
			return layoutId;
		}

		@Override
		public int getViewTypeCount() {
			// Counts distinct layout ids with the default always included; for example, layoutId
			// plus two items sharing one custom type gives 2.
			Set<Integer> types = new HashSet<>();
			types.add(layoutId);
			for (GridItem item : items) {
				if (item.getViewType() != null) {
					types.add(item.getViewType());
				}
			}
			return types.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewgroup) {
			final GridItem item = items.get(position);
			int viewType = getItemViewType(position);
			// A cell is inflated only when there is no recycled view. Its holder caches the icon
			// and title views through the view tag, so later binds skip findViewById.
			if (convertView == null) {
				convertView = View.inflate(context, viewType, null);
				ViewHolder holder = new ViewHolder();
				holder.itemView = convertView;
				holder.iconView = (CircleImageView) convertView.findViewById(R.id.img_icon);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			// The listener is set or cleared on every bind because a recycled view may still carry
			// the previous item's listener.
			if (item.clickListener != null && item.clickable) {
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						item.clickListener.onItemClick(v, item);
					}
				});
			} else {
				holder.itemView.setOnClickListener(null);
			}
			// This runs after setOnClickListener, which makes a view clickable, so an item with
			// clickable false ends up non-clickable.
			holder.itemView.setClickable(item.clickable);
			holder.title.setText(item.getText());
			holder.iconView.setRectRoundRadius(item.getViewTypeOverride());
			holder.bindImage(item.getIcon());
			return convertView;
		}

		private class ViewHolder {
			View itemView;
			CircleImageView iconView;
			TextView title;

			public void bindImage(Object image) {
				// loadImage runs before the icon is chosen, for every item, including items with a
				// null icon.
				if (imageLoader != null) {
					imageLoader.loadImage(iconView);
				}
				if (image == null) {
					iconView.setImageDrawable(null);
				} else if (image instanceof Integer) {
					Integer icon = (Integer) image;
					iconView.setImageResource(icon);
				} else if (image instanceof String) {
					String urlString = (String) image;
					if (imageLoader != null) {
						imageLoader.loadImageUrl(urlString, iconView);
					}
				} else if (image instanceof Drawable) {
					Drawable drawable = (Drawable) image;
					iconView.setImageDrawable(drawable);
				}  else if (image instanceof Bitmap) {
					Bitmap drawable = (Bitmap) image;
					iconView.setImageBitmap(drawable);
				}
			}
		}
	}
}
