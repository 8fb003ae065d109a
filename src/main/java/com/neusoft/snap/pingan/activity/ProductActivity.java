/*
 * Shows the details of one featured product whose id and name arrive as intent extras: the name
 * becomes the title and the id is posted to the detail endpoint. On a zero result code, the
 * response fills the introduction, contact and phone views and attaches click handlers. Tapping
 * the contact opens a chat, tapping the phone opens the dialer, and tapping the more row opens a
 * web view with the returned url. The contact and phone handlers are attached only when their
 * field is non-empty, so those rows do nothing until then. Non-zero codes and network failures
 * show a short toast instead.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.utils.ApiClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends NmafFragmentActivity {
	private TextView titleText;				//标题
	private TextView introduceText;			//介绍
	private LinearLayout personLayout;		//联系人布局
	private ImageView personAvatar;			//联系人头像
	private TextView personName;			//联系人姓名
	private TextView phoneText;				//电话
	private LinearLayout moreLayout;		//更多布局
	
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;
	
	private String detailUrl = CommonUtils.sessionKey+"mobile/featureproduct/getProductDetail";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pingan_activity_product);
		initViews();
		displayOptions = new DisplayImageOptions.Builder()
		.showStubImage(0)
		.showImageForEmptyUri(R.drawable.icon_default_person_small)
		.showImageOnFail(R.drawable.icon_default_person_small)
		.cacheInMemory()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}
	
	private void initViews(){
		
		titleText = (TextView) findViewById(R.id.pingan_head_tittle);
		findViewById(R.id.pingan_head_left_lin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		//正文
		introduceText = (TextView) findViewById(R.id.pingan_act_product_introduce);
		//相关联系人
		personName = (TextView) findViewById(R.id.pingan_act_product_person);
		personAvatar = (ImageView) findViewById(R.id.pingan_act_product_person_img);
		personLayout = (LinearLayout) findViewById(R.id.pingan_act_product_person_lin);
		
		phoneText = (TextView) findViewById(R.id.pingan_act_product_phone);
		
		//更多
		moreLayout = (LinearLayout) findViewById(R.id.pingan_act_product_more);
		
		// The caller supplies name and id extras; the id is sent unchanged as the request's id
		// parameter.
		String title = getIntent().getStringExtra("name");
		titleText.setText(title);
		final String id = getIntent().getStringExtra("id");
		loadDetail(id);
	}
	
	private void loadDetail(String id) {
		RequestParams params = new RequestParams();
		params.put("id", id);
		Log.e("url", detailUrl+"  id:"+id);
		ApiClient.postWithTenant(detailUrl, params, new JsonResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				Log.e("产品详情介绍返回", response.toString());
				try {
					
					JSONObject json = new JSONObject(response.toString());
					if (CommonUtils.isZero(json.getString("code"))) {
						
						// A missing key in data throws JSONException and skips the rest of this
						// setup, so the remaining views keep their layout text and get no click
						// handlers.
						JSONObject data = json.getJSONObject("data");
						String name = data.getString("contactName");
						String phone = data.getString("telephone");
						introduceText.setText(data.getString("introduce"));
						
						// With an empty contact name, the row shows the placeholder text and gets
						// no chat handler, so tapping it does nothing.
						if(name.length()>0){
						
							String id = data.getString("contactId");
							personName.setText(name);
							// The avatar URL is derived from contactId and reused both for the
							// image and for the chat screen extras.
							String avatarUrl = ApiUrls.getMiddleAvatarUrl(id);
							loadAvatar(avatarUrl);
							setChatClick(id,name,avatarUrl);
						}else{
							personName.setText("暂无");
						}
						// The click handler reads the number back from this text view when tapped,
						// so it must be set before the user taps.
						if(phone.length()>0){
							phoneText.setText(phone);
							setPhoneClick();
						}else{
							phoneText.setText("暂无");
						}
						
						// The more handler is attached after every successful parse, even when the
						// returned url is empty.
						String url = data.getString("url");
						setMoreClick(url);
						
					} else {
						Toast.makeText(getApplicationContext(),
								"获取项目数据出错,后台正在努力中", Toast.LENGTH_SHORT).show();
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("json解析错误", "json解析错误");
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_SHORT).show();
			}
		});
		
	}
	
	/**
	 * Passes the contact's id, name and avatar URL to ChatActivity under the keys userId, name and
	 * avatarUrl.
	 */
	private void setChatClick(final String userId, final String name, final String avatarUrl) {
		personLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("特色产品页面点击聊天", "头像地址:"+avatarUrl+"  名称:"+name+"  userid:"+userId);
				 Intent intent = new Intent();
				 intent.putExtra("userId", userId);
				 intent.putExtra("name", name);
				 intent.putExtra("avatarUrl", avatarUrl);
				 intent.setClass(ProductActivity.this, ChatActivity.class);
				 startActivity(intent);
				 
			}
		});
		
	}
	
	/**
	 * Opens the web view with the product URL, a type of 1 and the current trimmed title as its
	 * name.
	 */
	private void setMoreClick(final String url) {
		moreLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("url",url);
				intent.putExtra("type", 1);
				intent.putExtra("name", titleText.getText().toString().trim());
				intent.setClass(ProductActivity.this, WebViewActivity.class);
				startActivity(intent);
			}
		});
		
	}
	
	private void setPhoneClick() {
		phoneText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				Uri uri = Uri.parse("tel:"+phoneText.getText().toString().trim());   
				Intent intent = new Intent(Intent.ACTION_DIAL,uri);   
				startActivity(intent);
			}
		});
	}
	
	/**
	 * While loading or for an empty URL the image shows a transparent drawable, and on failure it
	 * shows the default person icon. IN_SAMPLE_POWER_OF_2 downsamples by powers of two, and
	 * RGB_565 uses two bytes per pixel, which keeps cached avatars small.
	 */
	public void loadAvatar(final String avatarUrl) {
		imageLoader = ImageLoader.getInstance();
		displayOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.tranparent)
				.showImageForEmptyUri(R.drawable.tranparent)
				.showImageOnFail(R.drawable.icon_default_person_small)
				.cacheInMemory().cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		imageLoader.displayImage(avatarUrl,personAvatar,
				displayOptions, new SimpleImageLoadingListener() {
				});
	}
}
