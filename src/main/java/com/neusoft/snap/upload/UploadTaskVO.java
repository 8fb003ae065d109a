/*
 * Holds one upload task: target, URL, request parameters stored as JSON, file path and name, and
 * progress counters. The object can be serialized. One constructor creates a new task with a
 * random ID and state 6. The other rebuilds a task from stored values. equals compares only
 * uploadTaskID, so list lookups such as the adapter's contains and removal treat two objects with
 * the same ID as the same task.
 */
package com.neusoft.snap.upload;

import com.neusoft.nmaf.network.http.RequestHandle;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.utils.JsonUtils;

import java.io.Serializable;
import java.util.UUID;

/**
 * 上传任务的
 *
 */
public class UploadTaskVO implements Serializable{

	/**
	 * Fixed so serialized forms stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = -7995717179024306707L;
	/**
	 * A Long, so it can be null; only the full constructor and setId set it.
	 */
	private Long id;
	/**
	 * 为上传任务设置的id
	 */
	private String uploadTaskID;
	/**
	 * 上传路径标志ID
	 */
	private String uploadPathID;
	/**
	 * 文件对应的id
	 */
	private String uploadTargetID;
	/**
	 * 文件对应的类型
	 */
	private String uploadTargetType;
	/**
	 * 上传地址
	 */
	private String uploadUrl;
	
	/**
	 * 等待上传的文件名称
	 */
	private String uploadFileName;
	
	/**
	 * 与http接口上传时需要带上参数对应
	 */
	private String uploadParams;
	/**
	 * 当前状态
	 */
	private int uploadState;
	/**
	 * 文件路径
	 */
	private String uploadFileUrl;
	/**
	 * 文件总长度
	 */
	private long uploadFileLength;
	/**
	 * 上传百分比
	 */
	private int uploadProgress;
	/**
	 * 当前上传位置
	 */
	private long uploadCurrentPos;
	/**
	 * 提示信息
	 */
	private String uploadMsg;
	/**
	 * 网络连接对象
	 */
	private RequestHandle requestHandle;
	
	/**
	 * Used when creating a task: progress, position and length start at 0 and the message starts
	 * empty.
	 */
	public UploadTaskVO(String uploadTargetID,
						String uploadTargetType,
						String uploadUrl,
						RequestParams uploadParams,
						String uploadFileUrl,
						String uploadFileName,
						String uploadPathID){
		// Every new task gets a random UUID string, the key used by equals and by the adapter and
		// database calls.
		this.uploadTaskID=UUID.randomUUID().toString();
		this.uploadTargetID=uploadTargetID;
		this.uploadTargetType=uploadTargetType;
		this.uploadUrl=uploadUrl;
		// The RequestParams object is stored as a JSON string through JsonUtils, so it can be kept
		// with the other string fields.
		this.uploadParams=JsonUtils.toJson(uploadParams);
		// New tasks start in state 6, the same state the adapter's retry button sets.
		this.uploadState=6;
		this.uploadFileUrl=uploadFileUrl;
		this.uploadFileLength = 0;
		this.uploadProgress=0;
		this.uploadFileName=uploadFileName;
		this.uploadCurrentPos=0;
		this.uploadMsg="";
		this.uploadPathID=uploadPathID;
	}
	
	/**
	 * Takes every stored field including uploadParams as JSON text; requestHandle is not set and
	 * stays null.
	 */
	public UploadTaskVO(Long id,String uploadTaskID, String uploadTargetID,String uploadPathID,
			String uploadTargetType,
			String uploadUrl,String uploadFileName,String uploadParams,
			int uploadState,
			String uploadFileUrl,long uploadFileLength,int uploadProgress,long uploadCurrentPos,String uploadMsg){
		this.id=id;
		this.uploadTaskID=uploadTaskID;
		this.uploadTargetID=uploadTargetID;
		this.uploadPathID=uploadPathID;
		this.uploadTargetType=uploadTargetType;
		this.uploadUrl=uploadUrl;
		this.uploadFileName=uploadFileName;
		this.uploadParams=uploadParams;
		this.uploadState=uploadState;
		this.uploadFileUrl=uploadFileUrl;
		this.uploadFileLength = uploadFileLength;
		this.uploadProgress=uploadProgress;
		this.uploadCurrentPos=uploadCurrentPos;
		this.uploadMsg=uploadMsg;
	}
	
	public UploadTaskVO(){
		
	}
	
	@Override
	public boolean equals(Object o) {
		// Only uploadTaskID is compared; the other fields may differ.
		if(o instanceof UploadTaskVO){
			UploadTaskVO other = (UploadTaskVO) o;
			return this.getUploadTaskID().equals(other.getUploadTaskID());
		}
		// For objects of another type, falls back to Object identity.
		return super.equals(o);
	}
	
	
	public String getUploadTaskID() {
		return uploadTaskID;
	}

	public void setUploadTaskID(String uploadTaskID) {
		this.uploadTaskID = uploadTaskID;
	}

	public String getUploadTargetID() {
		return uploadTargetID;
	}

	public void setUploadTargetID(String uploadTargetID) {
		this.uploadTargetID = uploadTargetID;
	}

	public String getUploadTargetType() {
		return uploadTargetType;
	}

	public void setUploadTargetType(String uploadTargetType) {
		this.uploadTargetType = uploadTargetType;
	}

	public String getUploadUrl() {
		return uploadUrl;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public String getUploadParams() {
		return uploadParams;
	}

	public void setUploadParams(String uploadParams) {
		this.uploadParams = uploadParams;
	}

	public int getUploadState() {
		return uploadState;
	}

	public void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}

	public String getUploadFileUrl() {
		return uploadFileUrl;
	}

	public void setUploadFileUrl(String uploadFileUrl) {
		this.uploadFileUrl = uploadFileUrl;
	}

	public long getUploadFileLength() {
		return uploadFileLength;
	}

	public void setUploadFileLength(long uploadFileLength) {
		this.uploadFileLength = uploadFileLength;
	}

	public int getUploadProgress() {
		return uploadProgress;
	}

	public void setUploadProgress(int uploadProgress) {
		this.uploadProgress = uploadProgress;
	}


	public long getUploadCurrentPos() {
		return uploadCurrentPos;
	}

	public void setUploadCurrentPos(long uploadCurrentPos) {
		this.uploadCurrentPos = uploadCurrentPos;
	}

	public String getUploadFileName() {
		return uploadFileName;
	}

	public void setUploadFileName(String uploadFileName) {
		this.uploadFileName = uploadFileName;
	}

	public String getUploadMsg() {
		return uploadMsg;
	}

	public void setUploadMsg(String uploadMsg) {
		this.uploadMsg = uploadMsg;
	}

	/**
	 * The current network request, set through the setter and never filled by either constructor.
	 */
	public RequestHandle getRequestHandle() {
		return requestHandle;
	}

	public void setRequestHandle(RequestHandle requestHandle) {
		this.requestHandle = requestHandle;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUploadPathID() {
		return uploadPathID;
	}

	public void setUploadPathID(String uploadPathID) {
		this.uploadPathID = uploadPathID;
	}
	
}
