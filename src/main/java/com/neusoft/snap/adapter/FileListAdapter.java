/*
 * Binds a list of FileVO entries, both folders and files, to ListView rows and handles taps on a
 * row or on its more button. getView fills a recycled row through FileViewHolder and can tint the
 * first match of a search keyword green. It also attaches click handlers that open a folder, an
 * image viewer or a file detail screen. The more button stores the row in selectedPosition and
 * opens an operations dialog. Delete, rename and move then read the entry back through
 * getCurrentFile, so selectedPosition must be set before they run. A confirmed delete posts to the
 * file API and, on errcode "0", removes the entry from files and refreshes the list.
 */
package com.neusoft.snap.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.activities.onlinedisk.MoveFolderOrFileActivity;
import com.neusoft.snap.activities.onlinedisk.OnlineDiskActivity;
import com.neusoft.snap.activities.onlinedisk.RenameFileActivity;
import com.neusoft.snap.onlinedisk.detail.FileDetailActivity;
import com.neusoft.snap.onlinedisk.file.DiskHelper;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.CommonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.vo.FileVO;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FileListAdapter extends BaseAdapter {

	/**
	 * This is the list object the caller passed to the constructor, held by reference. Deletes
	 * remove entries from it directly, so the caller's list changes too.
	 */
	private List<FileVO> files = null;

	private Context context;

	// 删除ConfirmDialog
	private ConfirmDialog deleteDialog = null;

	/**
	 * Endpoint names passed to ApiClient.postFileApi. deleteCurrentFile picks one of them from the
	 * entry's file type.
	 */
	private String deleteFileApi = "delete?";
	// 删除文件夹
	private String deleteDirApi = "deletedir";

	// 选中的位置
	private int selectedPosition = 0;

	/**
	 * When true, getView tints the keyword inside file names. setSearchKeyword turns it on, and
	 * setHighlight can turn it off while leaving keyword in place.
	 */
	private boolean highlight = false;

	private ImageLoader imageLoader;

	private DisplayImageOptions displayOptions;

	private String keyword;

	private String pathName;

	/**
	 * When true, the more button is hidden and tapping a file hands it to
	 * OnlineDiskUtils.dispatchFile instead of opening a viewer. The flag is also forwarded when a
	 * subfolder is opened.
	 */
	private boolean personal = false;

	public FileListAdapter(Context context, List<FileVO> files, String pathName,
			boolean personal) {
		super();
		this.imageLoader = ImageLoader.getInstance();
		this.context = context;
		this.files = files;
		this.pathName = pathName;
		this.personal = personal;
		// 初始化图片加载的配置
		displayOptions = new DisplayImageOptions.Builder().showStubImage(
				0).showImageForEmptyUri(R.drawable.snap_pop)
				.showImageOnFail(R.drawable.snap_pop).cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Turning highlight on here means the next getView pass colours matches of this keyword.
	 */
	public void setSearchKeyword(String keyword) {
		highlight = true;
		this.keyword = keyword;
	}

	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		FileViewHolder holder;
		final FileVO vo = files.get(position);
		// Child views are looked up only when a new row is inflated. A recycled row reuses the
		// holder from its tag, so every view below must be set again on each call or it keeps the
		// state of another entry.
		if (convertView == null) {
			holder = new FileViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.item_category, parent,
					false);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.iv_fileimage);
			holder.folderName = (TextView) convertView
					.findViewById(R.id.tv_foldername);
			holder.fileName = (TextView) convertView
					.findViewById(R.id.tv_filename);
			holder.fileDate = (TextView) convertView
					.findViewById(R.id.tv_filedate);
			holder.fileSize = (TextView) convertView
					.findViewById(R.id.tv_filesize);
			holder.moreButton = (ImageView) convertView
					.findViewById(R.id.iv_filemore);
			convertView.setTag(holder);
		} else {
			holder = (FileViewHolder) convertView.getTag();
		}

		// 搜索时高亮关键词
		if (highlight) {
			// The match is case-insensitive: indexOf on both lowercased strings gives the start,
			// and the span covers keyword.length() characters. For example, name "Report.pdf" with
			// keyword "port" gives a span from 2 to 6. Any exception, such as a null keyword,
			// falls back to the plain name.
			try {
				int beginIndex = vo.getName().toLowerCase()
						.indexOf(keyword.toLowerCase());
				if (beginIndex > -1) {
					final SpannableStringBuilder sb = new SpannableStringBuilder(
							vo.getName());
					final ForegroundColorSpan fcs = new ForegroundColorSpan(
							    android.graphics.Color.GREEN);
					sb.setSpan(fcs, beginIndex, beginIndex + keyword.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.fileName.setText(sb);
				} else {
					holder.fileName.setText(vo.getName());
				}
			} catch (Exception e) {
				holder.fileName.setText(vo.getName());
				e.printStackTrace();
			}
		} else {
			holder.fileName.setText(vo.getName());
		}

		// Both folderName and fileName receive the name; the type checks below decide which of the
		// two is visible.
		holder.folderName.setText(vo.getName());
		holder.fileDate.setText(vo.getUploadTime());
		// The size arrives as a string and is parsed as a decimal long before formatting. A null
		// size leaves the text empty.
		if (vo.getSizeInBytes() != null) {
			String format_sizeInBytes = CommonUtils.formatSizeDetailed(Long
					.parseLong(vo.getSizeInBytes()));
			holder.fileSize.setText(format_sizeInBytes);
		} else {
			holder.fileSize.setText("");
		}

		// Folders show only their name. Tapping one opens another OnlineDiskActivity for that
		// folder's id and name and carries the personal flag along.
		if ("dir".equals(vo.getFileType())) {
			if (personal) {
				holder.moreButton.setVisibility(View.INVISIBLE);
			} else {
				holder.moreButton.setVisibility(View.VISIBLE);
			}
			holder.icon.setImageResource(R.drawable.pan_dir_icon);
			holder.folderName.setVisibility(View.VISIBLE);
			holder.fileName.setVisibility(View.GONE);
			holder.fileSize.setVisibility(View.GONE);
			holder.fileDate.setVisibility(View.GONE);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent data = new Intent();
					data.setClass(context, OnlineDiskActivity.class);
					data.putExtra(OnlineDiskUtils.panSendMode, personal);
					data.putExtra(OnlineDiskUtils.currentPathId,
							files.get(position).getId());
					data.putExtra(OnlineDiskUtils.currentPathName,
							files.get(position).getName());
					context.startActivity(data);
				}
			});

		}

		// An entry whose type is neither "dir" nor "file" matches neither branch. Its row keeps
		// whatever visibility, icon and click listener the recycled view already had.
		if ("file".equals(vo.getFileType())) {
			if (personal) {
				holder.moreButton.setVisibility(View.INVISIBLE);
			} else {
				holder.moreButton.setVisibility(View.VISIBLE);
			}
			holder.folderName.setVisibility(View.GONE);
			holder.fileName.setVisibility(View.VISIBLE);
			holder.fileSize.setVisibility(View.VISIBLE);
			holder.fileDate.setVisibility(View.VISIBLE);
			// Images get a thumbnail that ImageLoader loads asynchronously. snap_pop is shown for
			// an empty URI or a failed load.
			if (ImageUtils2.isImageFile(vo.getType())) {
				String imageUrl = ApiUrls.getThumbnailUrl(files.get(position).getUid());
				imageLoader.displayImage(imageUrl, holder.icon, displayOptions);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (personal) {
							OnlineDiskUtils.dispatchFile(vo);
						} else {
							// The pager receives a one-element array holding the full-size image
							// URL and starts at index 0.
							List<String> selectedUrls = new ArrayList<String>();
							selectedUrls.add(ApiUrls.getImageUrl(files.get(position)
									.getUid()).toString());
							String[] imageUrls = selectedUrls
									.toArray(new String[selectedUrls.size()]);
							Intent intent4 = new Intent(context,
									ImagePagerActivity.class);
							intent4.putExtra("image_urls", imageUrls);
							intent4.putExtra("position", 0);
							context.startActivity(intent4);
						}
					}
				});
			} else {
				// Other files show a fixed icon that DiskHelper chooses from their type.
				holder.icon.setImageResource(DiskHelper.getFileIconRes(vo.getType()));
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (personal) {
							OnlineDiskUtils.dispatchFile(vo);
						} else {
							FileVO fileVO = files.get(position);
							// When a user is logged in, their user name is written into the
							// entry's description before the entry goes to FileDetailActivity.
							// This changes the FileVO held in files itself.
							if (UserConfigManager.getInstance()
									.getCurrentUser() != null) {
								// 将自己配置到fileVO
								fileVO.setDescription(UserConfigManager
										.getInstance().getCurrentUser()
										.getUserName());
							}
							FileDetailActivity.start(
									"onlineDiskPersonal",
									context, fileVO, "");
						}
					}
				});
			}
		}

		// The tap records this row, so the dialog and every action in it work on this entry.
		holder.moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedPosition = position;
				showFileOperateDialog();
			}
		});
		return convertView;
	}

	private void showFileOperateDialog() {

		// An empty list opens no dialog.
		if (files.size() == 0 || files == null) {
			return;
		}

		final FileVO fileVO = files.get(selectedPosition);

		// 显示 文件操作对话框
		final Dialog dialog = new Dialog(context, R.style.TipDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_pan_file_operate);

		TextView tv_fileOperateTitle = (TextView) dialog
				.findViewById(R.id.pan_operate_title);

		RelativeLayout rl_fileDelete = (RelativeLayout) dialog
				.findViewById(R.id.pan_operate_delete);
		RelativeLayout rl_fileSend = (RelativeLayout) dialog
				.findViewById(R.id.pan_operate_send);
		RelativeLayout rl_fileMail = (RelativeLayout) dialog
				.findViewById(R.id.pan_operate_mail);
		RelativeLayout rl_fileRename = (RelativeLayout) dialog
				.findViewById(R.id.pan_operate_rename);
		RelativeLayout rl_sharePan = (RelativeLayout) dialog
				.findViewById(R.id.pan_operate_share);
		RelativeLayout rl_filemove = (RelativeLayout) dialog
				.findViewById(R.id.pan_operate_move);
		RelativeLayout rl_cancle = (RelativeLayout) dialog
				.findViewById(R.id.pan_operate_cancle);
		
		// Folders hide the send and mail rows and offer sharing to contacts; files hide the share
		// row instead.
		if (fileVO.getFileType().equals("dir")) {
			rl_fileSend.setVisibility(View.GONE);
			rl_fileMail.setVisibility(View.GONE);
			rl_sharePan.setVisibility(View.VISIBLE);
		} else {
			rl_sharePan.setVisibility(View.GONE);
		}

		tv_fileOperateTitle.setText(files.get(selectedPosition).getName());

		// The operations dialog is closed before the confirmation appears. The confirmation's
		// confirm button leads to deleteCurrentFile.
		rl_fileDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 删除文件
				dialog.dismiss();
				getDeleteDialog().show();
			}
		});

		rl_cancle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Send and mail only show the developing string as a toast, and the dialog stays open.
		rl_fileSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ToastUtils.showToast(context, R.string.developing);
			}
		});

		rl_fileMail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ToastUtils.showToast(context, R.string.developing);
			}
		});

		rl_sharePan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();

				ContactHelper.shareFileToContacts(context,
						null,
						null,
						fileVO);
			}
		});

		// 文件重命名
		rl_fileRename.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
				Intent data = new Intent(context,
						RenameFileActivity.class);
				Bundle bundle = new Bundle();
				// The entry travels as a Serializable extra under "fileVO", together with the
				// personal pan type.
				bundle.putSerializable("fileVO", getCurrentFile());
				data.putExtras(bundle);
				data.putExtra(OnlineDiskUtils.panType,
						OnlineDiskUtils.personalPan);
				context.startActivity(data);
			}
		});

		// 移动文件到指定文件夹
		rl_filemove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				ArrayList<FileVO> selectedFileList = new ArrayList<FileVO>();
				selectedFileList.add(getCurrentFile());
				Intent data = new Intent(context,
						MoveFolderOrFileActivity.class);
				// The move picker starts at the root, id "0", titled with the my_online_disk
				// string. It gets a one-item list with multiMode off.
				data.putExtra(OnlineDiskUtils.currentPathId, "0");
				data.putExtra(OnlineDiskUtils.currentPathName,
						context.getString(R.string.my_online_disk));
				data.putExtra(OnlineDiskUtils.panType,
						OnlineDiskUtils.personalPan);
				data.putExtra(OnlineDiskUtils.moveFileList, selectedFileList);
				data.putExtra(OnlineDiskUtils.multiMode, false);
				context.startActivity(data);
			}
		});
		dialog.show();
	}

	/**
	 * Chooses the endpoint and parameter from the file type: folders post pathId with their id,
	 * and files post id with their uid. Without a network it shows a toast and sends nothing.
	 */
	private void deleteCurrentFile() {
		final FileVO vo = getCurrentFile();
		if (vo != null) {
			if (!NetworkUtils.isNetworkAvailable()) {
				Toast.makeText(context,
						context.getResources().getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				String api = null;
				final RequestParams params = new RequestParams();
				if (vo.getFileType().equals("dir")) {
					api = deleteDirApi;
					params.put("pathId", vo.getId());
				} else if (vo.getFileType().equals("file")) {
					api = deleteFileApi;
					params.put("id", vo.getUid());
				}

				ApiClient.postFileApi(api, params, new JsonResponseHandler() {

					@Override
					public void onStart() {
						// The loading indicator is used only when context is an
						// NmafFragmentActivity; any other context skips it.
						if (context instanceof NmafFragmentActivity) {
							((NmafFragmentActivity) context).showLoading();
						}
					}

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						if (context instanceof NmafFragmentActivity) {
							((NmafFragmentActivity) context).hideLoading();
						}
						super.onSuccess(statusCode, response);
						try {
							String code = response
									.getString("errcode");
							String content = response
									.getString("errmsg");
							// Only errcode "0" counts as success. On success the captured vo is
							// removed from files by equality, the list refreshes and
							// OnlineDiskUtils is told about the delete. Any other code shows
							// errmsg as a toast. A missing key throws JSONException, which is only
							// logged.
							if ("0".equals(code)) {
								files.remove(vo);
								FileListAdapter.this.notifyDataSetChanged();
								// 操作成功后通知更新列表
								OnlineDiskUtils.notifyDeleteSuccess();
							} else {
								Toast.makeText(context, content,
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String response) {
						if (context instanceof NmafFragmentActivity) {
							((NmafFragmentActivity) context).hideLoading();
						}
						// Transport failures hide the loading indicator and show a fixed "delete
						// failed" toast.
						Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
		}
	}

	/**
	 * The confirmation dialog is built once and then reused. Each call sets the message again from
	 * the current entry's type, so the text matches the row selected last. The confirm listener is
	 * attached only once and reads selectedPosition when it is clicked.
	 */
	private ConfirmDialog getDeleteDialog() {
		if (deleteDialog == null) {
			deleteDialog = new ConfirmDialog(context);
			if (getCurrentFile().getFileType()
					.equals("file")) {
				deleteDialog
						.setMessage(R.string.confirm_delete_from_personal_pan);
			} else if (getCurrentFile().getFileType()
					.equals("dir")) {
				deleteDialog.setMessage(R.string.confirm_delete_dir_from_pan);
			}
			deleteDialog.setTitle(R.string.confirm_tip);
			deleteDialog.setOnConfirmListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteCurrentFile();
				}
			});
		} else {
			if (getCurrentFile().getFileType()
					.equals("file")) {
				deleteDialog
						.setMessage(R.string.confirm_delete_from_personal_pan);
			} else if (getCurrentFile().getFileType()
					.equals("dir")) {
				deleteDialog.setMessage(R.string.confirm_delete_dir_from_pan);
			}
		}
		return deleteDialog;
	}

	/**
	 * Returns the entry at selectedPosition, or a new empty FileVO when the list is empty, so
	 * callers always get a non-null object.
	 */
	private FileVO getCurrentFile() {
		FileVO vo = new FileVO();
		if (files.size() != 0 && files != null) {
			vo = files.get(selectedPosition);
		}
		return vo;
	}

	/**
	 * Keeps a row's child views in the row tag, so findViewById runs only once for each inflated
	 * row.
	 */
	private final class FileViewHolder {
		public ImageView moreButton;
		public ImageView icon;
		public TextView fileSize;
		public TextView fileName;
		public TextView folderName;
		public TextView fileDate;
	}
}
