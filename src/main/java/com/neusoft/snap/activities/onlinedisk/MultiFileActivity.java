/*
 * Shows a list of online-disk entries in multi-select mode, so the user can select entries, move
 * them or delete them together. The list comes from the launching intent and is reloaded from the
 * personal or group endpoint on pull-to-refresh. One `files` list is shared by the activity and
 * `FileAdapter`, so in-place sorting or reloading followed by `notifyDataSetChanged` updates the
 * rows. `selectedFiles` drives the row highlight, the enabled state of the move and delete
 * buttons, and the payload of both actions. An entry can only be selected when its creator,
 * publisher name or owner equals `getUserId4()`; tapping any other entry shows a no-authority
 * dialog.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.LoadingDialog;
import com.neusoft.libuicustom.NoAuthDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.onlinedisk.file.DiskHelper;
import com.neusoft.snap.reponse.CategoryResponse;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.CommonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.vo.FileVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses `sortOrder`, `contentLayout`, `arrowImage` and `arrowAnimation` from
 * `BaseFileListActivtiy`, since this class does not declare them.
 */
public class MultiFileActivity extends BaseFileListActivtiy {

	private SnapTitleBar titleBar = null;
	private Dialog loadingDialog = null;
	/**
	 * Action name that `loadFiles` appends to the base URL of the personal or group endpoint on
	 * pull-to-refresh.
	 */
	private String metaAction = "filelist";
	private String moveAction = "move";
	private String category;
	private String title;
	private NoAuthDialog noAuthDialog;
	/**
	 * Replaced in `onCreate` by the intent's list, which may be null. The adapter keeps this same
	 * instance, so it must be changed in place rather than reassigned once an adapter exists.
	 */
	private ArrayList<FileVO> files = new ArrayList<FileVO>();
	/**
	 * Membership is tested with `contains` and `remove`, so it relies on how `FileVO` defines
	 * equality.
	 */
	private ArrayList<FileVO> selectedFiles = new ArrayList<FileVO>();
	private PullToRefreshListViewGai listView;
	private FileAdapter adapter;
	/**
	 * Only the right title-bar button changes this flag. Tapping a single item leaves it as it is.
	 */
	private boolean allSelected = false;
	private TextView deleteButton;
	private TextView moveButton;
	/**
	 * The two delete actions run in sequence: `mdeletedir` for folders first, then `mdelete` for
	 * files.
	 */
	private String deleteDirAction = "mdeletedir";
	private String deleteFileAction = "mdelete";
	private ConfirmDialog deleteDialog = null;
	/**
	 * Overwritten in `onCreate` by the `currentPathId` extra and passed as `parentId` on every
	 * reload.
	 */
	private String parentId = "0";
	private CategoryResponse categoryResponse;
	private String groupType;
	private String groupId;
	private String user1;
	private String user2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_multi_file);

		parentId = getIntent().getStringExtra(OnlineDiskUtils.currentPathId);
		title = getIntent().getStringExtra(OnlineDiskUtils.currentPathName);
		category = getIntent().getStringExtra(OnlineDiskUtils.panType);
		// Unchecked cast of the serialized extra. When the extra is absent this is null, and no
		// adapter exists until a load succeeds.
		files = (ArrayList<FileVO>) getIntent().getSerializableExtra(OnlineDiskUtils.multiFileList);
		groupType = getIntent().getStringExtra(OnlineDiskUtils.msgType);
		user1 = getIntent().getStringExtra(OnlineDiskUtils.personalId);
		user2 = getIntent().getStringExtra(OnlineDiskUtils.targetUserId);
		groupId = getIntent().getStringExtra(OnlineDiskUtils.groupId);
		// `initViews` must run before `setupSortListeners`, because it creates `arrowAnimation`,
		// and the listener setup attaches a listener to it.
		initViews();
		setupSortListeners();
		// multiFileList may be absent. The adapter is then only created by a later successful load.
		if (files != null) {
			adapter = new FileAdapter(files);
			listView.setAdapter(adapter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {
		loadingDialog = new LoadingDialog(this);
		listView = (PullToRefreshListViewGai) this.findViewById(R.id.mListView);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// A pull refresh passes `needRefresh = false`: no loading dialog is shown, the existing
		// adapter is reused, and the refresh indicator is completed when the request finishes.
		listView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 下拉刷新
				loadFiles(metaAction, parentId, false);
			}
		});
		titleBar = (SnapTitleBar) this.findViewById(R.id.title_bar);
		titleBar.setTitle(title);

		titleBar.setLeftLayoutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		titleBar.setRightLayoutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { // 全选/全不选切换
				// Nothing to toggle with no entries. This also avoids calling
				// `notifyDataSetChanged` on an adapter that was never created.
				if (files == null || files.size() <= 0) {
					return;
				}
				if (allSelected) {
					allSelected = false;
					titleBar.setRightLayoutText("全选");
					selectedFiles.clear();
					updateActionButtons();
					adapter.notifyDataSetChanged();
				} else {
					allSelected = true;
					titleBar.setRightLayoutText("全不选");
					// Clearing first keeps repeated select-all presses from adding the same entry
					// twice.
					selectedFiles.clear();
					for (FileVO file : files) {
						// Only entries the current user created, published or owns are selected.
						// For example, five rows of which two are the user's leave two selected,
						// and the buttons enable because the count is not zero.
						if (StringUtils.isEqual(file.getCreator(), UserConfigManager.getInstance().getUserId4())
									|| StringUtils.isEqual(file.getPublisherName(), UserConfigManager.getInstance().getUserId4())
									|| StringUtils.isEqual(file.getOwner(), UserConfigManager.getInstance().getUserId4())) {
							selectedFiles.add(file);
						}
					}
					updateActionButtons();
					adapter.notifyDataSetChanged();
				}
			}
		});
		moveButton = (TextView) findViewById(R.id.tvMove);
		moveButton.setTextColor(this.getResources().getColor(R.color.pan_unenable_gray));
		moveButton.setEnabled(false);
		moveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转至选择移动的目录的Activity
				ArrayList<FileVO> fileList = new ArrayList<FileVO>();
				fileList.addAll(selectedFiles);
				Intent intent = new Intent(MultiFileActivity.this.getActivity(), MoveFolderOrFileActivity.class);
				// The move target always starts at root id "0" of the disk matching `category`.
				// For any other category, no path extras are added.
				if(category.equals(OnlineDiskUtils.groupPan)){
					intent.putExtra(OnlineDiskUtils.currentPathId, "0");
					intent.putExtra(OnlineDiskUtils.currentPathName, getActivity().getString(R.string.share_group_file));
				}else if(category.equals(OnlineDiskUtils.personalPan)){
					intent.putExtra(OnlineDiskUtils.currentPathId, "0");
					intent.putExtra(OnlineDiskUtils.currentPathName, getActivity().getString(R.string.my_online_disk));
				}
				intent.putExtra(OnlineDiskUtils.panType, category);
				intent.putExtra(OnlineDiskUtils.moveFileList, fileList);
				intent.putExtra(OnlineDiskUtils.multiMode, true);
				intent.putExtra(OnlineDiskUtils.msgType, groupType);
				intent.putExtra(OnlineDiskUtils.groupId, groupId);
				intent.putExtra(OnlineDiskUtils.personalId, user1);
				intent.putExtra(OnlineDiskUtils.targetUserId, user2);
				OnlineDiskUtils.pushActivity(getActivity());
				startActivity(intent);
				
			}
		});
		deleteButton = (TextView) findViewById(R.id.tvDelete);
		deleteButton.setTextColor(this.getResources().getColor(R.color.pan_unenable_gray));
		deleteButton.setEnabled(false);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 弹出确认框
				getDeleteDialog().show();
			}
		});

		contentLayout = (LinearLayout) findViewById(R.id.iv_file_sort);
		arrowImage = (ImageView) findViewById(R.id.file_sort_icon);
		// Linear interpolation makes the sort-arrow rotation run at constant speed.
		arrowAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
		LinearInterpolator lin = new LinearInterpolator();
		arrowAnimation.setInterpolator(lin);
	}

	public void setupSortListeners() {
		// Each tap flips `sortOrder` between desc and asc, starts the arrow rotation, and re-sorts
		// at once without waiting for the animation. A value that is neither is left unchanged,
		// and the list is then not re-sorted.
		contentLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				arrowImage.startAnimation(arrowAnimation);
				if (sortOrder.equals(OnlineDiskUtils.desc)) {
					sortOrder = OnlineDiskUtils.asc;

				} else if (sortOrder.equals(OnlineDiskUtils.asc)) {
					sortOrder = OnlineDiskUtils.desc;
				}
				sortFiles();

			}
		});

		// 设置动画监听事件
		arrowAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// After the rotation, the arrow is reset to a static image: up for desc, down for asc.
			@Override
			public void onAnimationEnd(Animation animation) {
				arrowImage.clearAnimation();
				if (sortOrder.equals(OnlineDiskUtils.desc)) {
					arrowImage.setBackgroundResource(R.drawable.time_sort_up_arrow);
				} else if (sortOrder.equals(OnlineDiskUtils.asc)) {
					arrowImage.setBackgroundResource(R.drawable.time_sort_down_arrow);
				}

			}
		});

	}

	/**
	 * Creates the dialog once and reuses it. Confirming runs `deleteSelectedFiles`.
	 */
	public ConfirmDialog getDeleteDialog() {
		if (deleteDialog == null) {
			deleteDialog = new ConfirmDialog(getActivity());
			deleteDialog.setMessage(R.string.confirm_multi_delete_dir_from_pan);
			deleteDialog.setOnConfirmListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					deleteSelectedFiles();
				}});
		}
		return deleteDialog;
	}

	private void sortFiles() {
		// Returns early when there is no list yet or no adapter, for example when the intent
		// carried no list and no load has finished.
		if (files == null || files.size() == 0 || adapter == null) {
			return;
		}
		if (sortOrder.equals(OnlineDiskUtils.desc)) {
			// Sorts in place. Because the adapter holds this same list, a notify is enough to
			// redraw it.
			Collections.sort(files, new UploadTimeDescComparator());
		} else if (sortOrder.equals(OnlineDiskUtils.asc)) {
			Collections.sort(files, new UploadTimeAscComparator());
		}
		adapter.notifyDataSetChanged();

	}

	/**
	 * Both buttons are enabled and shown in white exactly when at least one entry is selected.
	 * Otherwise they are greyed and disabled.
	 */
	private void updateActionButtons() {
		if (selectedFiles != null) {
			if (selectedFiles.size() == 0) {
				moveButton.setTextColor(this.getResources().getColor(R.color.pan_unenable_gray));
				deleteButton.setTextColor(this.getResources().getColor(R.color.pan_unenable_gray));
				moveButton.setEnabled(false);
				deleteButton.setEnabled(false);
			} else {
				moveButton.setTextColor(this.getResources().getColor(R.color.white));
				deleteButton.setTextColor(this.getResources().getColor(R.color.white));
				moveButton.setEnabled(true);
				deleteButton.setEnabled(true);
			}
		}

	}

	
	/**
	 * Splits the selection by type: folders contribute their id, files their uid, and other types
	 * are skipped. For example, folders a and b plus file x send `pathIds` "a,b" and then `ids`
	 * "x". The file request is sent only from the folder request's success callback. If the folder
	 * request fails, only a toast appears and the activity stays open.
	 */
	private void deleteSelectedFiles() {
		final ArrayList<String> pathIds = new ArrayList<String>();
		final ArrayList<String> uidList = new ArrayList<String>();
		if(!NetworkUtils.isNetworkAvailable()){
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			return;
		}
		final RequestParams params = new RequestParams();
		final RequestParams uidParams = new RequestParams();
		for(FileVO f: selectedFiles){
			if(f.getFileType().equals("dir")){
				pathIds.add(f.getId());
			}else if(f.getFileType().equals("file")){
				uidList.add(f.getUid());
			}
		}
		// Personal disks post through `postPortalApi`, group disks through `postFileApi`, with the
		// same action names. For any other category, nothing is sent.
		if (category.equals(OnlineDiskUtils.personalPan)) {
			params.put("pathIds", StringUtils.joinWithSeparator(pathIds, ",", ""));
			ApiClient.postPortalApi(deleteDirAction, params, new JsonResponseHandler() {

				@Override
				public void onStart() {

				}

				@Override
				public void onSuccess(int statusCode, org.json.JSONObject response) {
					super.onSuccess(statusCode, response);
					try {
						uidParams.put("ids", StringUtils.joinWithSeparator(uidList, ",", ""));
						ApiClient.postPortalApi(deleteFileAction, uidParams, new JsonResponseHandler() {

							@Override
							public void onStart() {

							}

							@Override
							public void onSuccess(int statusCode, org.json.JSONObject response) {
								super.onSuccess(statusCode, response);
							}

							@Override
							public void onFailure(Throwable e, String errorResponse) {
								Toast.makeText(MultiFileActivity.this.getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
							}

							// Notifying and finishing from `onFinish` ties closing this screen to
							// the end of the file request rather than to its success callback
							// alone.
							@Override
							public void onFinish() {
								OnlineDiskUtils.notifyMultiDeleteSuccess();
								finish();

							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable e, String errorResponse) {
					Toast.makeText(MultiFileActivity.this.getActivity(), "删除失败", Toast.LENGTH_SHORT).show();

				}

			});

		} else if (category.equals(OnlineDiskUtils.groupPan)) {
			params.put("pathIds", StringUtils.joinWithSeparator(pathIds, ",", ""));
			ApiClient.postFileApi(deleteDirAction, params, new JsonResponseHandler() {

				@Override
				public void onStart() {

				}

				@Override
				public void onSuccess(int statusCode, org.json.JSONObject response) {
					super.onSuccess(statusCode, response);
					try {
						uidParams.put("ids", StringUtils.joinWithSeparator(uidList, ",", ""));
						ApiClient.postFileApi(deleteFileAction, uidParams, new JsonResponseHandler() {

							@Override
							public void onStart() {

							}

							@Override
							public void onSuccess(int statusCode, org.json.JSONObject response) {
								super.onSuccess(statusCode, response);
							}

							@Override
							public void onFailure(Throwable e, String errorResponse) {
								Toast.makeText(MultiFileActivity.this.getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onFinish() {
								// Same completion step as the personal branch: the multi-delete
								// notification, then the activity closes.
								OnlineDiskUtils.notifyMultiDeleteSuccess();
								finish();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();

					}
				}

				@Override
				public void onFailure(Throwable e, String errorResponse) {
					Toast.makeText(MultiFileActivity.this.getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
				}

			});
		}
	}
	
	
	
	

	/**
	 * `id` is the action name appended to the base URL. `needRefresh` true shows the loading
	 * dialog and builds a new adapter. False is the pull-to-refresh path, which reuses the adapter
	 * and completes the refresh indicator.
	 */
	private void loadFiles(String id, final String parentId, final boolean needRefresh) {
		if (!NetworkUtils.isNetworkAvailable()) {
			// Without a network, only the pull path has an indicator to stop. The other path never
			// showed the dialog, because the request was not started.
			if (!needRefresh) {
				listView.onRefreshComplete();
			}
			Toast.makeText(getActivity(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			return;
		}
		RequestParams params = new RequestParams();
		String url = "";
		// Group disks send `parentId` plus `groupId` when `groupType` is "group", and otherwise
		// the `user1`/`user2` pair. Personal disks send only `parentId`.
		if (category.equals(OnlineDiskUtils.groupPan)) {
			params.put("parentId", parentId);
			if(groupType.equals("group")){
				params.put("groupId", groupId);
			}else{
				params.put("user1", user1);
				params.put("user2", user2);
			}
			url = ApiUrls.getStaticUrl() + id;
		} else if (category.equals(OnlineDiskUtils.personalPan)) {
			params.put("parentId", parentId);
			url = ApiUrls.getPfileUrl() + id;
		}
		ApiClient.getWithTenant(url, params, new JsonResponseHandler() {
			@Override
			public void onStart() {
				if (needRefresh) {
					loadingDialog.show();
				}
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {
					String errcode = response.getString("errcode");
					String errmsg = response.getString("errmsg");
					// Success is the string errcode "0". Any other code shows the server's
					// `errmsg`.
					if ("0".equals(errcode)) {
						categoryResponse = new CategoryResponse();
						categoryResponse.parseJson(response);
						// `files` is null here when the intent carried no list, so a fresh list is
						// created before filling.
						if (files == null) {
							files = new ArrayList<FileVO>();
						}
						// Refills the shared list in place and sorts it by `FileVO`'s natural
						// order. A previously chosen upload-time order is replaced by this order
						// after each reload.
						files.clear();
						files.addAll(categoryResponse.getmFileVOs());
						Collections.sort(files);
						if (needRefresh) {
							adapter = new FileAdapter(files);
							listView.setAdapter(adapter);
						}else{
							// The pull path creates an adapter only if none exists yet, for
							// example when the intent carried no list.
							if(adapter==null){
								adapter = new FileAdapter(files);
								listView.setAdapter(adapter);
								adapter.notifyDataSetChanged();
							}else{
								adapter.notifyDataSetChanged();
							}
						}
					} else {
						Toast.makeText(MultiFileActivity.this.getActivity(), errmsg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				Toast.makeText(MultiFileActivity.this.getActivity(), "获取失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				// The dialog is dismissed on every completion. Only the pull path completes the
				// refresh indicator.
				loadingDialog.dismiss();
				if (!needRefresh) {
					listView.onRefreshComplete();
				}
			}

		});

	}

	private void goBack() {
		finish();

	}

	/**
	 * Holds the list by reference, so the activity's in-place changes appear after
	 * `notifyDataSetChanged`. Reads `selectedFiles` and `category` from the activity.
	 */
	class FileAdapter extends BaseAdapter {

		private List<FileVO> files = new ArrayList<FileVO>();

		public FileAdapter(List<FileVO> files) {
			this.files = files;
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, so ids shift after sorting or reloading.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			final FileVO fileVO = files.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(getActivity(), R.layout.item_category, null);
				holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_file_select);
				holder.fileIcon = (ImageView) convertView.findViewById(R.id.iv_fileimage);
				holder.folderName = (TextView) convertView.findViewById(R.id.tv_foldername);
				holder.creatorName = (TextView) convertView.findViewById(R.id.tv_filecreator);
				holder.fileName = (TextView) convertView.findViewById(R.id.tv_filename);
				holder.dateText = (TextView) convertView.findViewById(R.id.tv_filedate);
				holder.sizeText = (TextView) convertView.findViewById(R.id.tv_filesize);
				holder.moreIcon = (ImageView) convertView.findViewById(R.id.iv_filemore);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// In this mode, every row shows the select icon and hides the more icon.
			holder.selectIcon.setVisibility(View.VISIBLE);
			holder.folderName.setText(fileVO.getName());
			holder.creatorName.setText(fileVO.getCreatorName());
			holder.fileName.setText(fileVO.getName());
			holder.dateText.setText(fileVO.getUploadTime());
			holder.moreIcon.setVisibility(View.INVISIBLE);

			// The size string is parsed as a long before formatting, for example "2048". A null
			// size leaves the field blank.
			if (fileVO.getSizeInBytes() != null) {
				String sizeStr = CommonUtils.formatSizeDetailed(Long.parseLong(fileVO.getSizeInBytes()));
				holder.sizeText.setText(sizeStr);
			} else {
				holder.sizeText.setText("");
			}
			// A row shows green only when it is selected and the current user created, published
			// or owns it.
			if (selectedFiles.contains(fileVO)) {
				if(StringUtils.isEqual(fileVO.getCreator(), UserConfigManager.getInstance().getUserId4())
							|| StringUtils.isEqual(fileVO.getPublisherName(), UserConfigManager.getInstance().getUserId4())
							|| StringUtils.isEqual(fileVO.getOwner(), UserConfigManager.getInstance().getUserId4())){
					holder.selectIcon.setBackgroundResource(R.drawable.addmem_green);
				}else{
					holder.selectIcon.setBackgroundResource(R.drawable.addmem_dark);
				}
				
			} else {
				holder.selectIcon.setBackgroundResource(R.drawable.addmem_dark);
			}
			// Folder rows: personal disks show only the folder name, while group disks show the
			// name and creator. Size and date are hidden.
			if ("dir".equals(fileVO.getFileType())) {
				holder.fileIcon.setImageResource(R.drawable.pan_dir_icon);
				if (TextUtils.equals(MultiFileActivity.this.category, OnlineDiskUtils.personalPan)) {

					holder.folderName.setVisibility(View.VISIBLE);
					holder.fileName.setVisibility(View.GONE);
					holder.creatorName.setVisibility(View.GONE);
				} else {
					holder.folderName.setVisibility(View.GONE);
					holder.fileName.setVisibility(View.VISIBLE);
					holder.creatorName.setVisibility(View.VISIBLE);
				}
				holder.sizeText.setVisibility(View.INVISIBLE);
				holder.dateText.setVisibility(View.INVISIBLE);

			}
			// File rows: image types load a thumbnail from the category-specific URL built from
			// the uid. Other types get an icon chosen by their type.
			if ("file".equals(fileVO.getFileType())) {
				holder.sizeText.setVisibility(View.VISIBLE);
				holder.dateText.setVisibility(View.VISIBLE);
				holder.folderName.setVisibility(View.GONE);
				holder.fileName.setVisibility(View.VISIBLE);
				holder.creatorName.setVisibility(View.VISIBLE);
				if (ImageUtils2.isImageFile(fileVO.getType())) {
					String ThumbnailPath = "";

					if (category.equals(OnlineDiskUtils.personalPan)) {
						ThumbnailPath = ApiUrls.getThumbnailFileUrl(files.get(position).getUid());
					} else if (category.equals(OnlineDiskUtils.groupPan)) {
						ThumbnailPath = ApiUrls.getStaticThumbnailUrl(files.get(position).getUid());
					}
					if (ThumbnailPath != "") {
						ClickUtils.loadImage(ThumbnailPath, holder.fileIcon);
					}
				} else {
					holder.fileIcon.setImageResource(DiskHelper.getFileIconRes(fileVO.getType()));
				}
			}
			// Stores the entry under a keyed tag on both the icon and the row, so the shared
			// listener can recover it from whichever view was clicked. Keyed tags don't replace
			// the `ViewHolder` stored by `setTag(holder)`.
			holder.selectIcon.setTag(R.id.tag_msg, fileVO);
			convertView.setTag(R.id.tag_msg, fileVO);
			// Listeners are set again on every bind because `convertView` is recycled across
			// entries with different owners.
			if(StringUtils.isEqual(fileVO.getCreator(), UserConfigManager.getInstance().getUserId4())
						|| StringUtils.isEqual(fileVO.getPublisherName(), UserConfigManager.getInstance().getUserId4())
						|| StringUtils.isEqual(fileVO.getOwner(), UserConfigManager.getInstance().getUserId4())){
				holder.selectIcon.setOnClickListener(getClickListener());
				convertView.setOnClickListener(getClickListener());
			}else{
				holder.selectIcon.setOnClickListener(new NoAuthListener());
				convertView.setOnClickListener(new NoAuthListener());
			}
			return convertView;
		}

		/**
		 * A single listener serves all rows. It keeps no per-row state and reads the entry from
		 * the clicked view's tag.
		 */
		ItemSelectListener clickListener;

		ItemSelectListener getClickListener() {
			if (clickListener == null) {
				clickListener = new ItemSelectListener();
			}
			return clickListener;
		}

		private class ItemSelectListener implements OnClickListener {

			@Override
			public void onClick(View v) {
				FileVO vo = (FileVO) v.getTag(R.id.tag_msg);
				ImageView selectImageView = null;
				// A click may come from the icon itself or from the whole row. In the latter case
				// the icon is looked up inside the row.
				if (v.getId() == R.id.iv_file_select) {
					selectImageView = (ImageView) v;
				} else
					selectImageView = (ImageView) v.findViewById(R.id.iv_file_select);
				// Toggles membership, refreshes the action buttons, then sets the icon to match
				// the new state.
				if (selectedFiles.contains(vo)) {
					selectedFiles.remove(vo);
				} else
					selectedFiles.add(vo);
				updateActionButtons();

				if (selectedFiles.contains(vo)) {
					selectImageView.setBackgroundResource(R.drawable.addmem_green);
				} else
					selectImageView.setBackgroundResource(R.drawable.addmem_dark);
			}

		}
		
		/**
		 * Reuses one dialog held by the activity. It can't be cancelled by back or an outside
		 * touch, only by its confirm button.
		 */
		private class NoAuthListener implements OnClickListener {

			@Override
			public void onClick(View v) {
				if(noAuthDialog==null){
					noAuthDialog = new NoAuthDialog(getActivity());
				}
				noAuthDialog.setMessage(MultiFileActivity.this.getString(R.string.no_authority_operate_file));
				noAuthDialog.setCancelable(false);
				noAuthDialog.setCanceledOnTouchOutside(false);
				noAuthDialog.setOnConfirmListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								noAuthDialog.dismiss();
							}
						});
				// Repeated taps while the dialog is open don't show it again.
				if(!noAuthDialog.isShowing()){
					noAuthDialog.show();
				}
			}
		}
		/**
		 * Caches the row's child views in the row's default tag, so `getView` skips `findViewById`
		 * on recycled rows.
		 */
		class ViewHolder {
			ImageView selectIcon;
			ImageView fileIcon;
			TextView folderName;
			TextView creatorName;
			TextView fileName;
			TextView dateText;
			TextView sizeText;
			ImageView moreIcon;
		}
	}

}
