/*
 * Shows a fixed product navigation menu of three category rows built in code and opens the
 * second-level list for a tapped item. In each row map, odd string keys hold category names and
 * even keys hold empty values; the adapter reports the row position, key and item id on a tap. The
 * where extra decides whether the back key returns to the main tab screen or behaves normally.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.pingan.adapter.OneProductAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductListActivity extends NmafFragmentActivity {
	private ListView categoryList;
	private List<HashMap<String, String>> categories;
	private OneProductAdapter categoryAdapter;
	private String selectedName = "";
	private int where = 1;	//来源页面，为2时返回键回到主页
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pingan_activity_product_list);
		
		categories = new ArrayList<HashMap<String,String>>();
		initHeader();
		initList();
		
		where = getIntent().getIntExtra("where",1); //根据是哪个页面来，获取相应的页面
	}
	
	//初始化头列表
	private void initHeader(){
		//设置标题
		final TextView title = (TextView) findViewById(R.id.pingan_head_tittle);
		title.setText("产品导航");
		//返回按钮
		findViewById(R.id.pingan_head_left_lin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	//产品导航列表
	private void initList(){
		categoryList = (ListView) findViewById(R.id.product_list);
		
		HashMap<String, String> firstCategory = new HashMap<String, String>();
		HashMap<String, String> secondCategory = new HashMap<String, String>();
		HashMap<String, String> thirdCategory = new HashMap<String, String>();
		firstCategory.put("1", "支付结算类");
		firstCategory.put("2", "");
		firstCategory.put("3", "现金管理类");
		firstCategory.put("4", "");
		firstCategory.put("5", "优化财务报表类");
		firstCategory.put("6", "");
		secondCategory.put("1", "资金增值类");
		secondCategory.put("2", "");
		secondCategory.put("3", "进出口贸易融资类");
		secondCategory.put("4", "");
		secondCategory.put("5", "资本市场融资类");
		secondCategory.put("6", "");
		thirdCategory.put("1", "特色类业务");
		thirdCategory.put("2", "");
		
		categories.add(firstCategory);
		categories.add(secondCategory);
		categories.add(thirdCategory);
		
		categoryAdapter = new OneProductAdapter(ProductListActivity.this, categories);
		
		categoryList.setAdapter(categoryAdapter);
		//OneProductAdapter回调
		categoryAdapter.setOnProductClickListener(new OneProductAdapter.OnProductClickListener() {
			@Override
			public void onProductClick(int position, String key, String itemId) {
				Log.e("回调的位置", "position:"+position + " name: "+key+" id:"+itemId);
				Intent intent = new Intent();
				// Integer division maps the item id and row to one index. Example: itemId "5" in
				// row 1 gives 5/2 + 1*3 = 2 + 3 = 5, and itemId "1" in row 2 gives 0 + 6 = 6. A
				// non-numeric id throws NumberFormatException.
				int from = Integer.parseInt(itemId)/2 + position*3;
				intent.putExtra("from", from);
				intent.putExtra("where", 1);
				// The title comes from the tapped row's map under the reported key, and where is
				// always 1 for the next screen.
				intent.putExtra("name", categories.get(position).get(key));
				intent.setClass(ProductListActivity.this, ProductListSecondActivity.class);
				startActivity(intent);
			}
		});
	}
	
	//重写返回键事件
	@Override
	public void onBackPressed() {
		// When where is 2, back opens MainTabActivity and finishes this screen. Any other value,
		// including the default 1 when the extra is missing, uses the normal back behaviour.
		if(where==2){			//返回主页
			Intent intent = new Intent(ProductListActivity.this, MainTabActivity.class);
			startActivity(intent);
			finish();
		}else{
			super.onBackPressed();
		}
		
	}
}
