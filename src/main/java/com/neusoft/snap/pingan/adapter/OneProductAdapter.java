/*
 * Binds a list of string maps to a list view where each row holds up to three tappable cells, each
 * with a caption and an icon. getView inflates a new row on each call, fills the captions from
 * keys "1", "3" and "5" of the row's map, sets fixed icons for the first two rows, and lays out
 * the last row according to its map size. Taps are reported through OnProductClickListener with
 * the row position and a pair of map keys, so the receiver looks up the values itself. The
 * listener must be set with setOnProductClickListener before any cell is tapped.
 */
package com.neusoft.snap.pingan.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;

import java.util.HashMap;
import java.util.List;

public class OneProductAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<HashMap<String, String>> items;
    private Context context;
    ViewHolder holder = null;

    /**
     * Must be assigned through setOnProductClickListener before any cell is tapped, because every
     * cell handler in getView calls it directly.
     */
    private OnProductClickListener listener = null;

    public OneProductAdapter(Context context, List<HashMap<String, String>> items) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setOnProductClickListener(OnProductClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not used, so visibility changes
        // made for the last row never carry over into other positions.
        ViewHolder holder = new ViewHolder();
        View view = inflater.inflate(R.layout.pingan_one_product_view, null);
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

        // The last row may be partial: its map holds two keys per cell, so size / 2 gives the cell
        // count. For example, a final map with only keys "1" and "2" gives type 1; any other count
        // leaves the row as inflated.
        if (position == items.size() - 1) {
            int type = items.get(position).size() / 2;
            Log.e("为最后一行的布局,位置", "position: " + position + " data.size:" + items.size() + " type:" + type);
            if (type == 1) {  //一个一个 显示
                holder.firstText.setText(items.get(position).get("1"));
                holder.firstImage.setImageDrawable(context.getResources().getDrawable(R.drawable.product_one7));
                // INVISIBLE rather than GONE keeps the space of the two empty cells reserved in
                // the row's layout.
                holder.secondLine.setVisibility(View.INVISIBLE);
                holder.thirdLine.setVisibility(View.INVISIBLE);

            }
        } else {

            holder.firstText.setText(items.get(position).get("1"));
            holder.secondText.setText(items.get(position).get("3"));
            holder.thirdText.setText(items.get(position).get("5"));

            // Only rows 0 and 1 get fixed icons, six in total; other full rows keep whatever image
            // the layout declares.
            if (position == 0) {
                holder.firstImage.setImageDrawable(context.getResources().getDrawable(R.drawable.product_one1));
                holder.secondImage.setImageDrawable(context.getResources().getDrawable(R.drawable.product_one2));
                holder.thirdImage.setImageDrawable(context.getResources().getDrawable(R.drawable.product_one3));
            } else if (position == 1) {
                holder.firstImage.setImageDrawable(context.getResources().getDrawable(R.drawable.product_one4));
                holder.secondImage.setImageDrawable(context.getResources().getDrawable(R.drawable.product_one5));
                holder.thirdImage.setImageDrawable(context.getResources().getDrawable(R.drawable.product_one6));
            }
        }

        // Each cell passes the key of its caption and the key after it, for example "3" and "4"
        // for the second cell, which the receiver can resolve against items.get(position).
        holder.firstLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProductClick(position, "1", "2");
            }
        });
        holder.secondLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProductClick(position, "3", "4");
            }
        });
        holder.thirdLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProductClick(position, "5", "6");
            }
        });
        return view;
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
     * Callback for cell taps; id and url carry map keys such as "1" and "2", not the stored
     * values.
     */
    public interface OnProductClickListener {
        void onProductClick(int position, String id, String url);
    }

}
