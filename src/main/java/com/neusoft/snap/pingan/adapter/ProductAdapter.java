/*
 * Binds a list of string maps to rows of up to three tappable cells, each with a caption and a
 * remotely loaded image. Each map stores three keys per cell: the captions sit at "1", "4" and "7"
 * and the image URLs at "3", "6" and "9". getView inflates a row, stores its holder in the shared
 * holder field and then calls loadImage, which reads that field to pick the target ImageView, so
 * loadImage targets the row being built only when it runs inside getView. Taps go to
 * OnProductClickListener with the row position and two map keys.
 */
package com.neusoft.snap.pingan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;
import java.util.List;

public class ProductAdapter extends BaseAdapter {
	ImageLoader imageLoader;
	DisplayImageOptions options;

	private LayoutInflater inflater;
	private List<HashMap<String, String>> data;
	private Context context;
	/**
	 * Holder of the row most recently built by getView; loadImage writes into its image views, so
	 * it must be set before loadImage runs.
	 */
	ViewHolder holder = null;

	private OnProductClickListener listener = null;

	public ProductAdapter(Context context, List<HashMap<String, String>> data) {
		this.data = data;
		this.context = context;
		inflater = LayoutInflater.from(context);
		options = new DisplayImageOptions.Builder()
				.showStubImage(0)
				.showImageForEmptyUri(R.drawable.product_two101)
				.showImageOnFail(R.drawable.product_two101).cacheInMemory().cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void setOnItemClickListener(OnProductClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// This assigns the shared field rather than a local, because loadImage reads holder to
		// find the image views of this row.
		holder = new ViewHolder();
		View view = inflater.inflate(R.layout.pingan_item_product_view, null);
		holder.firstLine = (LinearLayout) view.findViewById(R.id.pingan_item_product_lin1);
		holder.secondLine = (LinearLayout) view.findViewById(R.id.pingan_item_product_lin2);
		holder.thirdLine = (LinearLayout) view.findViewById(R.id.pingan_item_product_lin3);

		holder.firstText = (TextView) view.findViewById(R.id.pingan_item_product_txt1);
		holder.secondText = (TextView) view.findViewById(R.id.pingan_item_product_txt2);
		holder.thirdText = (TextView) view.findViewById(R.id.pingan_item_product_txt3);

		holder.firstImage = (ImageView) view.findViewById(R.id.pingan_item_product_iv1);
		holder.secondImage = (ImageView) view.findViewById(R.id.pingan_item_product_iv2);
		holder.thirdImage = (ImageView) view.findViewById(R.id.pingan_item_product_iv3);

		holder.root = (LinearLayout) view.findViewById(R.id.pingan_item_product);

		// The last row may be partial, and with three keys per cell size / 3 gives the cell count:
		// 3 keys give one cell, 6 give two, 9 give three.
		if (position == data.size() - 1) {
			int type = data.get(position).size() / 3;
			Log.e("为最后一行的布局,位置", "position: " + position + " data.size:" + data.size() + " type:" + type);

			if (type == 1) {  //一个一个 显示

				holder.firstText.setText(data.get(position).get("1"));
				loadImage(data.get(position).get("3"), 1);

				holder.secondLine.setVisibility(View.INVISIBLE);
				holder.thirdLine.setVisibility(View.INVISIBLE);

			} else if (type == 2) {  //两个一行
				// Only the third cell is hidden; INVISIBLE keeps its space in the row.
				holder.thirdLine.setVisibility(View.INVISIBLE);

				holder.secondText.setText(data.get(position).get("4"));
				holder.firstText.setText(data.get(position).get("1"));
				loadImage(data.get(position).get("3"), 1);
				loadImage(data.get(position).get("6"), 2);
			} else if (type == 3) {  //三个一行

				holder.firstText.setText(data.get(position).get("1"));
				holder.secondText.setText(data.get(position).get("4"));
				holder.thirdText.setText(data.get(position).get("7"));
				loadImage(data.get(position).get("3"), 1);
				loadImage(data.get(position).get("6"), 2);
				loadImage(data.get(position).get("9"), 3);
			}
		} else {

			// Full rows always fill all three cells; a null or empty URL leaves that cell's layout
			// image in place.
			holder.firstText.setText(data.get(position).get("1"));
			holder.secondText.setText(data.get(position).get("4"));
			holder.thirdText.setText(data.get(position).get("7"));
			loadImage(data.get(position).get("3"), 1);
			loadImage(data.get(position).get("6"), 2);
			loadImage(data.get(position).get("9"), 3);
		}

		// The keys passed are the caption key and the one after it: ("1","2"), ("4","5") and
		// ("7","8"). setOnItemClickListener must have been called before a tap.
		holder.firstLine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onItemClick(position, "1", "2");
			}
		});

		holder.secondLine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onItemClick(position, "4", "5");
			}
		});
		holder.thirdLine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onItemClick(position, "7", "8");
			}
		});

		return view;
	}

	/**
	 * Starts an asynchronous load of url into the first, second or third image view of the current
	 * holder, chosen by type 1, 2 or 3; other type values, and null or empty URLs, do nothing.
	 * displayImage receives the target view at call time, so when the next getView later replaces
	 * holder, this load is not redirected.
	 */
	public void loadImage(String url, int type) {

		if (url != null && url.length() > 0) {

			imageLoader = ImageLoader.getInstance();
			// product_two101 is shown while loading and for an empty URI, and a failed load shows
			// icon_default_person_small. Results are cached in memory and on disk, downsampled by
			// a power of two and decoded as RGB_565, two bytes per pixel.
			options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.product_two101)
					.showImageForEmptyUri(R.drawable.product_two101)
					.showImageOnFail(R.drawable.icon_default_person_small)
					.cacheInMemory()
					.cacheOnDisc()
					.imageScaleType(
							ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			if (type == 1) {
				// The empty SimpleImageLoadingListener overrides no callbacks, so loading events
				// are ignored.
				imageLoader.displayImage(url, holder.firstImage, options,
						new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
						});
			} else if (type == 2) {
				imageLoader.displayImage(url, holder.secondImage, options,
						new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
						});
			} else if (type == 3) {
				imageLoader.displayImage(url, holder.thirdImage, options,
						new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
						});
			}
		}

	}

	public class ViewHolder {

		public LinearLayout firstLine;
		public LinearLayout secondLine;
		public LinearLayout thirdLine;

		public LinearLayout root;

		private TextView firstText;
		private TextView secondText;
		private TextView thirdText;

		private ImageView firstImage;
		private ImageView secondImage;
		private ImageView thirdImage;
	}

	/**
	 * id and url receive map keys such as "4" and "5", not the stored values.
	 */
	public interface OnProductClickListener {
		void onItemClick(int position, String id, String url);
	}

}
