/*
 * Shows the user's contacts in a list and returns the tapped contact's id and name to the caller
 * through setResult. onCreate starts two loads at the same time: a background thread reading saved
 * friends from SnapDBManager, and a server request for the full friend list. When the server list
 * arrives it sets remoteLoaded, so a slower local read is dropped and the server data stays on
 * screen. A failed request falls back to the local read. Both paths refill the shared contacts
 * list and attach a new ContactsAdapter, which reads contacts by position, as the item click
 * handler also does.
 */
package com.neusoft.snap.activities.contact;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.PinyinUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsActivity extends NmafFragmentActivity implements View.OnClickListener {

	/**
	 * Shared backing list for the adapter and the click handler. Each load clears and refills it
	 * rather than editing single entries.
	 */
	private List<ContactsInfoVO> contacts = new ArrayList<ContactsInfoVO>();

	private Button backButton;
	private TextView headText;
	private Button addTalkButton;
	private LinearLayout backLayout;

	private ListView contactsList;

	private String obtainUrl = "colleague/all/obtain";
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Gates the database rewrite in fetchContacts. The save thread clears this flag while it
	 * deletes and saves, then sets it again.
	 */
	private boolean syncing = false;

	/**
	 * Becomes true once the server list is shown; a local read that finishes later checks it and
	 * drops its rows.
	 */
	private boolean remoteLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_activity);

		// 头像图片加载的显示配置
		imageOptions = new DisplayImageOptions.Builder().showStubImage(0)
				.showImageForEmptyUri(R.drawable.icon_default_person_small)
				.showImageOnFail(R.drawable.icon_default_person_small)
				.cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2) // 设置图片以如何的编码方式显示
				.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
				.build();

		contactsList = (ListView) findViewById(R.id.contacts_list);
		contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent resultData = new Intent();
				// The position maps straight onto contacts because the adapter shows that list
				// one-to-one, with no header rows.
				resultData.putExtra("id", contacts.get(position).getUserId());
				resultData.putExtra("name", contacts.get(position).getUserName());
				// The caller gets the chosen contact under the "id" and "name" keys.
				setResult(Activity.RESULT_OK, resultData);
				finish();
			}
		});
		backButton = (Button) findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);
		headText = (TextView) findViewById(R.id.head_text);
		headText.setText("联系人");
		addTalkButton = (Button) findViewById(R.id.btn_add_talk);
		addTalkButton.setVisibility(View.GONE);
		backLayout = (LinearLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);
		contactsList.setDividerHeight(0);
		// Both loads start here and neither waits for the other; remoteLoaded decides which result
		// stays on screen.
		loadLocalContacts();
		fetchContacts(true);
	}

	private void loadLocalContacts() {
		// The list is emptied at once; it is refilled on the UI thread once the database read
		// returns.
		if (contacts.size() > 0) {
			contacts.clear();
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Stops early if there is no activity, because the database needs its application
				// context.
				if (getActivity() == null) {
					return;
				}
				// The rows are read into a local list and copied into contacts on the UI thread,
				// unless the network reply has already filled it.
				final List<ContactsInfoVO> friends = SnapDBManager.getInstance(getActivity().getApplicationContext()).getFriends();
				// 列表只能在主线程中更新
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (remoteLoaded) {
							return;
						}
						contacts.clear();
						contacts.addAll(friends);
						// A new adapter is attached on each refill instead of notifying the old
						// one.
						contactsList.setAdapter(new ContactsAdapter());
					}
				});
			}
		}).start();
	}

	private void fetchContacts(final boolean refresh) {
		RequestParams params = new RequestParams();
		// The server request identifies the current user by getUserId4.
		params.put("userId", UserConfigManager.getInstance().getUserId4());
		ApiClient.getWithTenant(ApiUrls.getFriendAllUrl(), params, new JsonResponseHandler() {
			// 请求开始时
			@Override
			public void onStart() {
				if (refresh) {
				}
			}

			@Override
			public void onSuccess(int statusCode, JSONObject content) {
				super.onSuccess(statusCode, content);
				try {
					String code = content.getString("code");
					// getString throws if msg is missing, which sends the reply to the catch block
					// before any contacts change.
					content.getString("msg");
					// Any code other than "0" leaves the current list as it is.
					if ("0".equals(code)) {
						List<ContactsInfoVO> tempContacts = new ArrayList<ContactsInfoVO>();
						JSONArray friends = JsonUtils.getJSONArray(content, "friends");
						for (int i = 0; i < friends.length(); i++) {
							// 获得数组内的JSON数据
							JSONObject friend = friends.getJSONObject(i);
							ContactsInfoVO friendInfo = new ContactsInfoVO();
							String userId = JsonUtils.getString(friend, "userId");
							String userName = JsonUtils.getString(friend, "userName");
							String relation = JsonUtils.getString(friend, "relation");

							// 生成第一个字符的拼音字母
							String firstLetter = "";
							if (StringUtils.isNotBlank(userName)) {
								// If the name's pinyin starts with z, substring and toUpperCase
								// give "Z", which matches [A-Z]. A blank name keeps "", and a
								// leading digit such as 3 fails the match, so both get "#".
								firstLetter = PinyinUtils.toPinyin(userName).substring(0, 1).toUpperCase();
							}

							// 对第一个字符进行判断
							if (firstLetter.matches("[A-Z]")) {
								// 如果第一个字符是英文字母，直接设置
								friendInfo.setSortLetters(firstLetter.toUpperCase());
							} else {
								// 如果第一个字符不是英文字母，设置"#"
								friendInfo.setSortLetters("#");
							}

							friendInfo.setUserId(userId);
							friendInfo.setUserName(userName);
							friendInfo.setRelation(relation);
							tempContacts.add(friendInfo);
						}
						// Set before the list is replaced, so any local read still running will
						// discard its rows.
						remoteLoaded = true;
						contacts.clear();
						contacts.addAll(tempContacts);
						contactsList.setAdapter(new ContactsAdapter());
						if (syncing) {
							// Off the UI thread, the rewrite deletes every stored contact and then
							// saves the current list.
							new Thread(new Runnable() {
								@Override
								public void run() {
									syncing = false;
									SnapDBManager.getInstance(getActivity().getApplicationContext()).deleteContacts();
									// 将其存到数据库之中
									SnapDBManager.getInstance(getActivity().getApplicationContext()).saveContacts(contacts);

									syncing = true;
								}
							}).start();

						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// 请求失败时
			@Override
			public void onFailure(Throwable error, String content) {
				// remoteLoaded is still false on this path, so the database rows will be shown.
				loadLocalContacts();
			}

			@Override
			public void onFinish() {
			}
		});

	}

	private void loadAvatar(String url, ImageView view) {
		// The listener methods only call super, so placeholders and failure images come from
		// imageOptions alone.
		imageLoader.displayImage(url, view, imageOptions, new SimpleImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				super.onLoadingStarted(imageUri, view);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
			}
		});
	}

	private final class ContactsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads the shared list on every call, so the adapter always shows whatever contacts
			// holds now.
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A newly inflated row stores its holder in the tag, so findViewById runs once per row
			// view rather than once per bind.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(ContactsActivity.this).inflate(R.layout.con_activity_item, null);
				viewHolder.iconView = (CircleImageView) convertView.findViewById(R.id.contact_icon);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.user_name);
				viewHolder.deptText = (TextView) convertView.findViewById(R.id.user_dept);
				viewHolder.posText = (TextView) convertView.findViewById(R.id.user_pos);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.nameText.setText(contacts.get(position).getUserName());
			viewHolder.deptText.setText(contacts.get(position).getDeptInfos());
			loadAvatar(contacts.get(position).getAvatarUrl(), viewHolder.iconView);
			// A userName equal to the four-letter text "null" blanks the position line; any other
			// name shows getPos().
			if ("null".equals(contacts.get(position).getUserName())) {
				viewHolder.posText.setText("");
			} else {
				viewHolder.posText.setText(contacts.get(position).getPos());
			}
			return convertView;
		}

	}

	private class ViewHolder {
		CircleImageView iconView;
		TextView nameText;
		TextView deptText;
		TextView posText;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both back controls close the screen without calling setResult, so the caller receives
		// RESULT_CANCELED.
		case R.id.back_btn:
			finish();
			break;
		case R.id.back_layout:
			finish();
			break;
		default:
			break;
		}
	}
}
