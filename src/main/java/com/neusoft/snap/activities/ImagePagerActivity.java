/*
 * Shows a full-screen, swipeable gallery of images. loadIntentData gathers the URL list, start
 * position and per-image original-image flags from the intent. When opened from a chat, it instead
 * reloads that conversation's image messages from the database and points at the tapped URL.
 * setupViewPager then feeds the URLs to a FragmentStatePagerAdapter that builds one
 * ImageDetailFragment per page. The adapter looks up the message at the same position as the URL
 * to tell whether the current user sent the image. The page index is saved across recreation.
 */
package com.neusoft.snap.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.WindowManager;

import com.artnchina.njwl.R;
import com.google.gson.Gson;
import com.neusoft.libuicustom.HackyViewPager;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.fragments.ImageDetailFragment;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.vo.MessageVO;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerActivity extends NmafFragmentActivity {
	private String[] imageUrls = new String[0];

	private HackyViewPager viewPager;

	private int pagerPosition;

	private ArrayList<MessageVO> messages;

	private Gson gson;

	private boolean imageFromChat = false;

	private String messageType;

	private String imageUrl;

	private String targetId;

	/**
	 * Per-image flag, read by page position; pages beyond the array's length get 0.
	 */
	private int[] originalImageArray;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// 设置全屏显示
		// Below KitKat the navigation bar is hidden on create and again on every resume; newer
		// versions make the status bar translucent instead.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			hideBottomUIMenu();
		} else {
			com.jaeger.library.StatusBarUtil.setTranslucent(getActivity(),
					0);
		}
		setContentView(R.layout.activity_image_pager);

		loadIntentData(savedInstanceState);

		setupViewPager();
	}

	private void loadIntentData(Bundle savedInstanceState) {

		Intent intent = getIntent();
		//就否下载原始数据的标志位数据，如果有，取出来。
		if(intent.hasExtra("ORINAL_IMAGE_ARRAY")) {
			originalImageArray = intent.getIntArrayExtra("ORINAL_IMAGE_ARRAY");
		}

		if (intent.hasExtra("MESSAGE_INFO")) {
			messages = intent.getParcelableArrayListExtra("MESSAGE_INFO");
		}

		if (intent.hasExtra("image_from_chat")) {
			imageFromChat = intent.getBooleanExtra("image_from_chat", false);
			targetId = getIntent().getStringExtra("targetId");
			messageType = getIntent().getStringExtra("messageType");
			imageUrl = getIntent().getStringExtra("image_url");
		}

		imageUrls = getIntent().getStringArrayExtra("image_urls");

		pagerPosition = getIntent().getIntExtra("position", 0);

		if (imageFromChat) {
			String targetId = MessageUtils2.resolveUserTargetId(this.targetId, messageType);
			messages = (ArrayList<MessageVO>) SnapDBManager.getInstance(SnapApplication.getInstance())
					.getMessagesByMediaType(
							targetId,
							messageType,
							"image");
			List<ReceivedMessageBodyBean> receivedMessageBodyBeans = MessageUtils2.toMessageBeans(messages);
			// When the conversation has no image messages, the intent's URLs and position are
			// kept.
			if (receivedMessageBodyBeans != null && !receivedMessageBodyBeans.isEmpty()) {
				List<String> allImageUrls = MessageUtils2.collectFilePaths(receivedMessageBodyBeans);
				// Yields -1 when the tapped URL is not among the collected paths.
				pagerPosition = allImageUrls.indexOf(imageUrl);
				this.imageUrls = allImageUrls.toArray(new String[allImageUrls.size()]);
				originalImageArray = MessageUtils2.collectHaveOriginalFlags(receivedMessageBodyBeans);
			}
		}

		// A saved page index overrides both the intent position and the chat-derived one, so
		// rotation keeps the current page.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt("STATE_POSITION");
		}
		// Created here because getItem parses message bodies with it, so setupViewPager must run
		// after this.
		gson = new Gson();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// viewPager was set in setupViewPager during onCreate, and this index is what
		// loadIntentData restores.
		outState.putInt("STATE_POSITION", viewPager.getCurrentItem());
	}

	/**
	 * Initialize ViewPager, then injected to ImagePagerAdapter
	 */
	public void setupViewPager()
	{
		viewPager = (HackyViewPager) findViewById(R.id.pager);
		ImagePagerAdapter mAdapter =  new ImagePagerAdapter(getSupportFragmentManager(), imageUrls);
		viewPager.setAdapter(mAdapter);
		viewPager.setCurrentItem(pagerPosition);
	}


	private class ImagePagerAdapter extends FragmentStatePagerAdapter
	{

		String[] urls;

		ImagePagerAdapter(FragmentManager fm, String[] urls)
		{
			super(fm);
			this.urls = urls;
		}

		@Override
		public int getCount()
		{
			// A null URL array (no "image_urls" extra and no chat images) yields an empty pager.
			return urls == null ? 0 : urls.length;
		}

		@Override
		public Fragment getItem(int position)
		{
			String url = urls[position];
			boolean isSelf = false;
			try {
				// isSelf compares the parsed sender with the current user's id. A shorter list,
				// null body or bad JSON throws and is swallowed, leaving isSelf false.
				if (messages != null) {
					MessageVO message = messages.get(position);
					ReceivedMessageBodyBean bean = gson.fromJson(message.getBody(), ReceivedMessageBodyBean.class);
					isSelf = TextUtils.equals(bean.getSender() ,UserConfigManager.getInstance().getUserId4());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			int imageHaveOriginalFlag = 0; //默认没有原始图
			if(originalImageArray != null && originalImageArray.length > position){
				imageHaveOriginalFlag = originalImageArray[position];
			}
			ImageDetailFragment fragment = ImageDetailFragment.newInstance(url,imageHaveOriginalFlag, isSelf,getIntent().getBooleanExtra("securityChat",false));
			// Bounds-checked here, unlike above, since setMessage runs outside the try.
			if (messages != null && messages.size() > position) {
				fragment.setMessage(messages.get(position));
			}
			return fragment;
		}

	}


	@Override
	protected void onResume() {
		super.onResume();
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			hideBottomUIMenu();
		}
	}

}
