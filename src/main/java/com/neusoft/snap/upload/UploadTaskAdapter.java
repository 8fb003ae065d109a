/*
 * Binds a list of UploadTaskVO to rows showing file name, progress, message and cancel, retry and
 * delete buttons. The adapter keeps the list it receives and changes it in place. Callers change
 * that list through addTask, removeTask and updateTaskState. The buttons in each row carry their
 * task as a view tag, and shared listeners read that tag to change the task's state, write it to
 * SnapDBManager, call UploadManager and redraw.
 */
package com.neusoft.snap.upload;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.db.SnapDBManager;

import java.util.Iterator;
import java.util.List;

/**
 * 上传任务适配器
 *
 */
public class UploadTaskAdapter extends BaseAdapter{

	private Context context;
	
	/**
	 * The caller's list itself, not a copy; changes made here and by the caller affect the same
	 * entries.
	 */
	private List<UploadTaskVO> tasks;
	
	public UploadTaskAdapter(Context context,List<UploadTaskVO> tasks){
		this.context=context;
		this.tasks=tasks;
	}
	/**
	 * 添加上传任务
	 */
	public void addTask(UploadTaskVO task){
		// contains relies on UploadTaskVO.equals, which compares task IDs, so a second object with
		// the same ID is not added.
		if(task!=null && !tasks.contains(task)){
			
			tasks.add(task);
			notifyDataSetChanged();
		}
	}
	/**
	 * 删除
	 */
	public void removeTask(String  uploadTaskID){
		if(uploadTaskID!=null){
			// Removing through the iterator allows deleting during the loop, and every entry with
			// a matching ID is removed.
			for (Iterator iterator = tasks.iterator(); iterator.hasNext();) {
				UploadTaskVO uploadTaskVO = (UploadTaskVO) iterator.next();
				if(uploadTaskVO.getUploadTaskID().equals(uploadTaskID)){
					iterator.remove();
				}
			}
			// Notifies even when no entry matched.
			notifyDataSetChanged();
		}
	}
	
	
	/**
	 * 更新状态
	 */
	public void updateTaskState(int state,String  uploadTaskId,int position,String uploadMsg){
		if(uploadTaskId!=null){
			// Scans from the end, and state 2 stops at the first match found there.
			for (int i = tasks.size() - 1; i >= 0; i--) {
				if (uploadTaskId.equals(tasks.get(i).getUploadTaskID())) {
					UploadTaskVO task = tasks.get(i);
					task.setUploadState(state);
					task.setUploadProgress(position);
					// Only states 2 and 4 trigger a redraw; other states, for example 3 with
					// progress 40, update the fields but the row changes only at the next notify.
					if(2==state){
						notifyDataSetChanged();
						break;
					}
					// Only state 4 stores the message, which getView shows in place of the
					// progress bar for that state.
					if(4==state){
						task.setUploadMsg(uploadMsg);
						notifyDataSetChanged();
					}
				}
			}
		}
	}
	


	@Override
	public int getCount() {
		return tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the ID, so IDs shift when tasks are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		UploadTaskVO task = tasks.get(position);
		// A new row is inflated and its views cached in a ViewHolder; a recycled row reuses its
		// tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_upload_job, null);
			holder.fileImage = (ImageView) convertView.findViewById(R.id.iv_fileimage);
			holder.fileNameText = (TextView) convertView.findViewById(R.id.tv_filename);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar_file_upload);
			holder.uploadMsgText = (TextView) convertView.findViewById(R.id.tv_upload_msg);
			holder.cancelButton = (TextView) convertView.findViewById(R.id.tv_upload_cancle);
			holder.reuploadButton = (TextView) convertView.findViewById(R.id.tv_re_upload);
			holder.deleteButton = (TextView) convertView.findViewById(R.id.tv_delete_upload);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.fileNameText.setText(task.getUploadFileName());
		holder.progressBar.setProgress(task.getUploadProgress());
		holder.uploadMsgText.setText(task.getUploadMsg());
		
		// Each state chooses which of the progress bar, message and buttons are shown; a state not
		// listed keeps the visibility the recycled row already had.
		if(6==task.getUploadState()){
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.uploadMsgText.setVisibility(View.INVISIBLE);
			holder.reuploadButton.setVisibility(View.INVISIBLE);
			holder.cancelButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setVisibility(View.INVISIBLE);
		}else if(2 == task.getUploadState()){
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.uploadMsgText.setVisibility(View.INVISIBLE);
			holder.reuploadButton.setVisibility(View.INVISIBLE);
			holder.deleteButton.setVisibility(View.INVISIBLE);
			holder.cancelButton.setVisibility(View.VISIBLE);
		}else if(1 == task.getUploadState()){
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.uploadMsgText.setVisibility(View.INVISIBLE);
			holder.reuploadButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.cancelButton.setVisibility(View.INVISIBLE);
		}else if(4 == task.getUploadState()){
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.uploadMsgText.setVisibility(View.VISIBLE);
			holder.reuploadButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.cancelButton.setVisibility(View.INVISIBLE);
		}else if(5 == task.getUploadState()){
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.uploadMsgText.setVisibility(View.INVISIBLE);
			holder.reuploadButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.cancelButton.setVisibility(View.INVISIBLE);
		}
		
		// Tags are set on every bind so that a recycled row's buttons act on the task now shown
		// there, not on an earlier one.
		holder.cancelButton.setTag(task);
		holder.reuploadButton.setTag(task);
		holder.deleteButton.setTag(task);
		holder.cancelButton.setOnClickListener(pauseListener);
		holder.reuploadButton.setOnClickListener(retryListener);
		holder.deleteButton.setOnClickListener(deleteListener);
		return convertView;
	}
	
	
	View.OnClickListener pauseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 暂停
			UploadTaskVO task = (UploadTaskVO) v.getTag();
			if (task != null) {
				// Sets state 5 with zero progress in memory and in the database before cancelling
				// in UploadManager, which matches the row layout for state 5.
				task.setUploadState(5);
				task.setUploadProgress(0);
				notifyDataSetChanged();
				// 更新数据库中的状态
				
				SnapDBManager.getInstance(SnapApplication.getInstance()).updateUploadTask(task.getUploadTaskID(), 5, "", 0);
				
				UploadManager.getInstance().cancelTask(task.getUploadTaskID());
			}
		}
	};
	
	
	View.OnClickListener deleteListener = new View.OnClickListener() {
		

		@Override
		public void onClick(View v) {
			// 删除
			UploadTaskVO task = (UploadTaskVO) v.getTag();
			if (task != null) {
				// Deletes the task from UploadManager, then the database, then this list, all by
				// task ID.
				UploadManager.getInstance().removeTask(task.getUploadTaskID());
				
				SnapDBManager.getInstance(SnapApplication.getInstance()).deleteUploadTask(task.getUploadTaskID());
				
				removeTask(task.getUploadTaskID());
				notifyDataSetChanged();
			}
		}
	};
	
	View.OnClickListener retryListener = new View.OnClickListener() {
		

		@Override
		public void onClick(View v) {
			// 重试
			UploadTaskVO task = (UploadTaskVO) v.getTag();
			if (task != null) {
				// Sets state 6 in memory and in the database before UploadManager.resumeTask, so
				// the row shows the progress bar and cancel button.
				task.setUploadState(6);
				
				SnapDBManager.getInstance(SnapApplication.getInstance()).updateUploadTask(task.getUploadTaskID(), 6, "", 0);
				UploadManager.getInstance().resumeTask(task.getUploadTaskID());
				notifyDataSetChanged();
				
			}
		}
	};

	private final class ViewHolder {
		ImageView fileImage;
		TextView fileNameText;
		ProgressBar progressBar;
		TextView uploadMsgText;
		TextView cancelButton;
		TextView reuploadButton;
		TextView deleteButton;
	}

}
