/*
 * Runs file uploads one at a time from a shared static queue. enqueue and resumeTask mark a task
 * ready (state 6) and, when nothing is uploading, post a message to the static handler, whose
 * handleMessage calls upload. The uploading flag is set when a message is posted. The missing-file
 * path, the pre-cancelled path and the cancel, success and failure callbacks clear that flag and
 * call startNextTask, which posts the next ready task. Progress and outcomes go through
 * publishUploadMsg, which writes the state to the database and broadcasts an UploadMsg UI event;
 * eventOnUploadMsg reacts to that event only when its type is 5, by cancelling the matching
 * request.
 */
package com.neusoft.snap.upload;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestHandle;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class UploadManager {
	/**
	 * All queue state is static; eventOnUploadMsg is the only instance method, so this object
	 * serves only as a receiver for that event handler.
	 */
	private static UploadManager instance;

	/**
	 * Failed and cancelled tasks stay in the list; in this file only the success path calls
	 * removeTask.
	 */
	private static List<UploadTaskVO> uploadQueue = Collections
			.synchronizedList(new ArrayList<UploadTaskVO>());

	/**
	 * True from the moment a message is posted until an outcome clears it; while set,
	 * startNextTask posts nothing.
	 */
	private static boolean uploading = false;

	public synchronized static UploadManager getInstance() {
		if (instance == null) {
			instance = new UploadManager();
		}
		return instance;
	}

	public synchronized static void enqueue(UploadTaskVO taskVO) {
		if (uploadQueue == null)
			uploadQueue = Collections
					.synchronizedList(new ArrayList<UploadTaskVO>());

		if (taskVO == null)
			return;

		// Duplicates are judged by contains, so the task's equals decides; a duplicate is dropped
		// without changing its state.
		if (uploadQueue.contains(taskVO))
			return;

		// a task found in progress (2) is queued again as ready to start (6)
		if (2 == taskVO.getUploadState())
			taskVO.setUploadState(6);

		uploadQueue.add(taskVO);

		// Only a ready task starts; a task in any other state, such as 4, is held until resumeTask
		// marks it ready.
		if (6 == taskVO.getUploadState() && !uploading) {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = taskVO;
			// Posting defers upload to the handler's thread, so it does not run inside this call.
			handler.sendMessage(msg);
			uploading = true;
		}
	}


	/**
	 * Removes only the first entry with a matching ID and skips null entries.
	 */
	public static synchronized void removeTask(String uploadTaskID) {
		if (uploadQueue == null || uploadQueue.size() <= 0)
			return;

		for (int i = 0; i < uploadQueue.size(); i++) {
			UploadTaskVO taskVO = uploadQueue.get(i);

			if (taskVO == null)
				continue;

			if (TextUtils.equals(taskVO.getUploadTaskID(), uploadTaskID)) {
				uploadQueue.remove(i);
				break;
			}
		}
	}

	/**
	 * If no request has been sent yet, state 5 alone makes upload skip the task when its message
	 * arrives.
	 */
	public static synchronized void cancelTask(String uploadTaskID) {
		for (int i = 0; i < uploadQueue.size(); i++) {
			UploadTaskVO taskVO = uploadQueue.get(i);

			if (taskVO == null)
				continue;

			if (TextUtils.equals(taskVO.getUploadTaskID(), uploadTaskID)) {
				taskVO.setUploadState(5);
				RequestHandle handle = taskVO.getRequestHandle();
				if (handle != null) {
					handle.cancel(true);
				}
				break;
			}
		}
	}

	/**
	 * Marks the task ready whatever its state; if another upload is running, it waits for
	 * startNextTask.
	 */
	public static synchronized void resumeTask(String uploadTaskID) {
		for (int i = 0; i < uploadQueue.size(); i++) {
			UploadTaskVO taskVO = uploadQueue.get(i);

			if (taskVO == null)
				continue;

			if (TextUtils.equals(taskVO.getUploadTaskID(), uploadTaskID)) {
				taskVO.setUploadState(6);
				if (!uploading) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = taskVO;
					handler.sendMessage(msg);
					uploading = true;
				}
				break;
			}
		}
	}

	/**
	 * Scans in queue order and posts the first ready task, e.g. for [A in 4, B in 6, C in 6] it
	 * posts B.
	 */
	private static synchronized void startNextTask(UploadTaskVO task) {
		if (uploading || uploadQueue == null || uploadQueue.size() <= 0)
			return;

		for (int i = 0; i < uploadQueue.size(); i++) {
			UploadTaskVO curTask = uploadQueue.get(i);
			if (curTask == null)
				continue;

			if (6 == curTask.getUploadState()) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = curTask;
				handler.sendMessage(msg);
				uploading = true;
				break;
			}
		}
	}

	private static synchronized void upload(final UploadTaskVO task) {
		if (task == null)
			return;

		// A task cancelled before its message ran is skipped.
		if (5 == task.getUploadState()) {
			uploading = false;
			startNextTask(task);
			return;
		}

		// The stored URL is treated as a local file path.
		File file = new File(task.getUploadFileUrl());
		if (!file.exists()) {
			publishUploadMsg(task.getUploadTaskID(),
					4, "图片不存在", 0);
			task.setUploadState(4);
			uploading = false;
			startNextTask(task);
		} else {
			Gson gson = new Gson();
			// The request parameters are stored as a JSON string and rebuilt with Gson;
			// postWithTenant adds tenantId if it is absent.
			RequestParams request = gson.fromJson(task.getUploadParams(),
					RequestParams.class);
			RequestHandle handle = ApiClient.postWithTenant(task.getUploadUrl(),
					request, new JsonResponseHandler() {
						@Override
						public void onCancel() {
							task.setUploadState(5);
							task.setUploadProgress(0);
							publishUploadMsg(task.getUploadTaskID(),
									5, "", 0);
							uploading = false;
							startNextTask(task);
						}

						@Override
						public void onProgress(long current, long total) {
							super.onProgress(current, total);
							if (current <= total) {
								// Example: 512 of 2048 bytes gives 0.25, so progress is 25. With 0
								// of 0, the result is NaN, which the int cast turns into 0.
								double percent = current * 1.0 / total;
								int progress = (int) (100 * percent);
								task.setUploadProgress(progress);
								task.setUploadState(2);
								publishUploadMsg(task.getUploadTaskID(),
										2, "", progress);
							}
						}

						@Override
						public void onSuccess(int statusCode,
								JSONObject response) {
							super.onSuccess(statusCode, response);
							String errcode = JsonUtils.getString(response,
									"errcode");
							String errmsg = JsonUtils.getString(response,
									"errmsg");

							// An errcode of "0" counts as success. The stored row is deleted, the
							// task leaves the queue, and state 3 is published with progress 100.
							if (TextUtils.equals("0", errcode)) {
								SnapDBManager.getInstance(
										SnapApplication.getInstance())
										.deleteUploadTask(task.getUploadTaskID());
								removeTask(task.getUploadTaskID());
								task.setUploadState(3);
								task.setUploadProgress(100);
								publishUploadMsg(task.getUploadTaskID(),
										3, "", 100);
							} else {
								// Any other errcode is a failure: state 4 is stored along with the
								// server's errmsg.
								SnapDBManager.getInstance(
										SnapApplication.getInstance())
										.updateUploadTask(task.getUploadTaskID(),
												4,
												errmsg, 0);
								task.setUploadState(4);
								task.setUploadProgress(0);
								task.setUploadMsg(errmsg);
								publishUploadMsg(task.getUploadTaskID(),
										4, errmsg, 0);
							}
							uploading = false;
							startNextTask(task);
						}

						@Override
						public void onFailure(Throwable error, String content) {
							task.setUploadState(4);
							task.setUploadProgress(0);
							task.setUploadMsg("上传失败");
							publishUploadMsg(task.getUploadTaskID(),
									4, "上传失败", 0);
							SnapDBManager.getInstance(
									SnapApplication.getInstance())
									.updateUploadTask(task.getUploadTaskID(),
											4, "上传失败",
											0);
							uploading = false;
							startNextTask(task);
						}
					});
			// Kept so cancelTask and eventOnUploadMsg can cancel the request that is in flight.
			task.setRequestHandle(handle);
		}
	}

	@UIEventHandler(UIEventType.UploadMsg)
	public synchronized void eventOnUploadMsg(UIEvent event) {
		// Mirrors cancelTask, but is driven by the broadcast event; a message of any type other
		// than 5 is ignored.
		int uploadMsgType = event.getInt("uploadMsgType");
		String uploadTaskID = (String) event.getData("uploadId");
		String uploadMsg = (String) event.getData("uploadMsg");
		int uploadProgress = (Integer) event.getData("uploadProgress");

		if (5 == uploadMsgType) {
			for (int i = 0; i < uploadQueue.size(); i++) {
				UploadTaskVO taskVO = uploadQueue.get(i);

				if (taskVO == null)
					continue;

				if (TextUtils
						.equals(taskVO.getUploadTaskID(), uploadTaskID)) {
					taskVO.setUploadState(5);
					RequestHandle handle = taskVO.getRequestHandle();
					if (handle != null) {
						handle.cancel(true);
					}
					break;
				}
			}
		}
	}

	/**
	 * Message code 0 is the only one handled, and it starts upload for the task in msg.obj.
	 */
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			if (msg.what == 0) {
				upload((UploadTaskVO) msg.obj);
			}
		}
	};

	/**
	 * The same int serves as both the stored state and the event type, and the database is written
	 * before listeners are told.
	 */
	public static void publishUploadMsg(String uploadTaskID, int uploadMsgType,
			String uploadMsg, int progress) {
		// 保存数据到数据库
		SnapDBManager.getInstance(SnapApplication.getInstance()).updateUploadTask(
				uploadTaskID, uploadMsgType, uploadMsg, progress);
		UIEvent event = new UIEvent();
		event.setType(UIEventType.UploadMsg);
		event.putData("uploadMsgType", uploadMsgType);
		event.putData("uploadId", uploadTaskID);
		event.putData("uploadMsg", uploadMsg);
		event.putData("uploadProgress", progress);
		UIEventManager.getInstance().broadcast(event);
	}
}
