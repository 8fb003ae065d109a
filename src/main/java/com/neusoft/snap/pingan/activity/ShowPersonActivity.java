/*
 * Shows a list of chosen contacts as a grid of avatars, lets the user remove or add people, and
 * returns the final list to the caller. The working list lives in SnapApplication and is reached
 * through bindInstance. onCreate seeds it from the group or pending list according to the from
 * extra, and loadMembers rebuilds the grid from it off the UI thread. Member taps remove from it,
 * the add tile opens SelectMembersActivity whose callback appends to it, and the confirm button
 * turns it into the result Intent.
 */
package com.neusoft.snap.pingan.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapIconTextGridView;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.im.ImSelectCallback;
import com.neusoft.snap.activities.im.SelectHelper;
import com.neusoft.snap.activities.im.SelectMembersActivity;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.SelectBaseVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class ShowPersonActivity extends NmafFragmentActivity {
	private SnapIconTextGridView gridView;
	private List<ContactsInfoVO> contacts;
	/*
    * 2：参与人
	* 3：汇报人
	* */
	private int from;

	/**
	 * Caps the member tiles; with 250 contacts the grid shows 200 members plus the add tile.
	 */
	private int maxMembers = 200;

	//加载图片
	private DisplayImageOptions options;

	/**
	 * Tapping a member removes it by userId from the shared working list and redraws the grid from
	 * that list.
	 */
	SnapIconTextGridView.GridItem.ItemClickListener itemClickListener = new SnapIconTextGridView.GridItem.ItemClickListener() {

		@Override
		public void onItemClick(View v, SnapIconTextGridView.GridItem gridItem) {
			ContactsInfoVO contactsInfoVO = (ContactsInfoVO) gridItem.getTag();
			SnapApplication.removeContact(contactsInfoVO.getUserId());
			loadMembers(SnapApplication.bindInstance());
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pingan_activity_show_person);

		// Defaults to 1 when the caller sends no extra, which keeps whatever is already in the
		// working list; 2 and 3 first copy the group or pending list into it.
		from = getIntent().getIntExtra("from",1);

		if (from == 1){
			contacts = SnapApplication.bindInstance();
		}else if (from == 2){
			SnapApplication.setContacts(SnapApplication.getGroupContacts());
			contacts = SnapApplication.bindInstance();
			Log.e("参与人","getPlayersList: " + SnapApplication.getGroupContacts().size());
		}else if (from == 3){
			SnapApplication.setContacts(SnapApplication.getPendingContacts());
			contacts = SnapApplication.bindInstance();
			Log.e("汇报人","getPlayersList: " + SnapApplication.getPendingContacts().size());
		}
		// Avatars show a transparent stub while loading and the default person icon for an empty
		// or failed URL. They are cached in memory and on disk and decoded with power-of-two
		// downsampling in RGB_565.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.tranparent)
				.showImageForEmptyUri(R.drawable.icon_default_person_small)
				.showImageOnFail(R.drawable.icon_default_person_small).cacheInMemory().cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();

		initViews();
		loadMembers(contacts);
		findViewById(R.id.pingan_activity_show_person_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.e("点击确认选择","size: "+SnapApplication.bindInstance().size());
				// Each id and name is followed by a semicolon, e.g. users u1 and u2 give "u1;u2;",
				// and an empty list gives empty strings.
				StringBuffer id = new StringBuffer();
				StringBuffer name = new StringBuffer();
				for (int i = 0; i<SnapApplication.bindInstance().size();i++){
					id.append(SnapApplication.bindInstance().get(i).getUserId()+";");
					name.append(SnapApplication.bindInstance().get(i).getUserName()+";");
				}

				// For 2 and 3 the working list is handed to the group or pending slot and then
				// cleared; for 1 it is left as it is.
				if (from == 2){
					SnapApplication.setGroupContacts(SnapApplication.bindInstance());
					SnapApplication.bindInstance().clear();
				}else if (from == 3){
					SnapApplication.setPendingContacts(SnapApplication.bindInstance());
					SnapApplication.bindInstance().clear();
				}

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("id",id.toString());
				bundle.putString("name",name.toString());
				intent.putExtras(bundle);
				setResult(RESULT_OK,intent);
				finish();
			}
		});
	}

	private void initViews(){
		findViewById(R.id.pingan_activity_show_person_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		gridView = (SnapIconTextGridView) findViewById(R.id.pingan_activity_show_person_memebers);
		// URLs are displayed through ImageLoader with the options above, and loadImage cancels any
		// pending display on that view.
		gridView.setImageLoader(new SnapIconTextGridView.ImageLoader() {
			@Override
			public void loadImageUrl(String imageUrl, ImageView imageView) {
				ImageLoader.getInstance().displayImage(imageUrl, imageView, options);
			}

			@Override
			public void loadImage(ImageView imageView) {
				ImageLoader.getInstance().cancelDisplayTask(imageView);
			}
		});
	}

	public void loadMembers(final List<ContactsInfoVO> memberList) {
		this.contacts = memberList;
		// Copies the list before the background thread reads it, so later changes to the shared
		// list from taps or the selection callback do not alter this pass; each call replaces the
		// whole grid.
		final List<ContactsInfoVO> memberSnapshot = new ArrayList<ContactsInfoVO>(memberList);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<SnapIconTextGridView.GridItem> items = new ArrayList<SnapIconTextGridView.GridItem>();
				for(int i = 0; i < memberSnapshot.size() && i < maxMembers; i++) {
					ContactsInfoVO contactsInfoVO = memberSnapshot.get(i);

					SnapIconTextGridView.GridItem item = new SnapIconTextGridView.GridItem();
					items.add(item);

					// The tag carries the ContactsInfoVO that itemClickListener reads back to know
					// whom to remove.
					item.setTag(contactsInfoVO);
					item.setIcon(ApiUrls.getMiddleAvatarUrl(contactsInfoVO.getUserId()));
					item.setText(contactsInfoVO.getUserName());
					item.setClickListener(itemClickListener);
				}
				//添加最后一个提示
				SnapIconTextGridView.GridItem lastItem;
				// The add tile always comes after the member tiles, even when the list is empty.
				lastItem = new SnapIconTextGridView.GridItem();
				lastItem.setText("");
				lastItem.setIcon(R.drawable.icon_add);
				lastItem.setViewTypeOverride(0);
				lastItem.setClickListener(new SnapIconTextGridView.GridItem.ItemClickListener() {
					@Override
					public void onItemClick(View view, SnapIconTextGridView.GridItem item) {
						Intent intent = new Intent();
						intent.setClass(ShowPersonActivity.this, SelectMembersActivity.class);
						intent.putExtra("myTitle", "选择联系人");
						List<ContactsInfoVO> contacts = SnapApplication.bindInstance();
						// Excludes everyone already in the working list and the current user, so
						// the picker does not offer them again.
						ArrayList<String> excludeIds = new ArrayList<>();
						if (contacts != null) {
							for (ContactsInfoVO contactsInfoVO : contacts) {
								excludeIds.add(contactsInfoVO.getUserId());
							}
						}
						if (!excludeIds.contains(UserConfigManager.getInstance().getCurrentUser().getUserId())) {
							excludeIds.add(UserConfigManager.getInstance().getCurrentUser().getUserId());
						}

						intent.putStringArrayListExtra("myExcludeUserIds", excludeIds);

						// The callback is registered before the picker starts. On save, the
						// selection is appended to the working list, the grid is rebuilt, and the
						// activities the picker created go to finishActivities.
						SelectHelper.setListener(new ImSelectCallback() {
							@Override
							public void onSelected(List<SelectBaseVO> voList, List<Activity> createdActivities) {
								Log.e("选择联系人页面","点击“保存”按钮后的回调");
								getTopActivity(createdActivities);
								SnapApplication.addContacts((List) voList);
								loadMembers(SnapApplication.bindInstance());
								finishActivities(createdActivities);
							}
						});
						startActivity(intent);
					}
				});
				items.add(lastItem);

				// The grid is changed only on the UI thread, where clear, add and notify replace
				// its contents in one pass.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						gridView.clearItems();
						gridView.addItems(items);
						gridView.notifyDataChanged();
					}
				});
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK return, whatever the request code, rebuilds the grid from the working
		// list.
		switch (resultCode){
			case RESULT_OK:
				loadMembers(SnapApplication.bindInstance());
				break;
		}
	}
}
