/*
 * Performs online-disk file operations (listing, search, delete, move, rename, save, info lookup,
 * download and upload queuing) for both the personal disk and shared disks, and reports results
 * through callbacks. Most methods follow one path: check connectivity, choose the personal
 * endpoint when the source is "onlineDiskPersonal" and an alternate endpoint otherwise, fill
 * RequestParams, send an asynchronous tenant-scoped request through ApiClient, and turn the JSON
 * "errcode" into a success or failure callback. Delete and move chain two requests, directories
 * first and then files, with the second sent only from the first one's success handler. Downloads
 * write into a ".tmp" file inside a per-file directory after a path and free-space check, then
 * rename it on success. The class holds no fields, so calls share no state and need no particular
 * order.
 */
package com.neusoft.snap.onlinedisk.api;

import android.text.TextUtils;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.FileResponseHandler;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestHandle;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.onlinedisk.device.DeviceUtil;
import com.neusoft.snap.onlinedisk.util.DiskLogger;
import com.neusoft.snap.onlinedisk.file.DiskHelper;
import com.neusoft.snap.onlinedisk.file.DiskUrls;
import com.neusoft.snap.onlinedisk.file.FileConstants;
import com.neusoft.snap.upload.UploadManager;
import com.neusoft.snap.upload.UploadTaskVO;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.StringResources;
import com.neusoft.snap.vo.FileSaveParamsVO;
import com.neusoft.snap.vo.FileVO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless: every method builds its own URL, parameters and handler, so one instance can serve
 * any number of overlapping requests.
 */
public class OnlineDiskImpl implements FileOperationApi {



    /**
     * Lists one folder. The personal disk needs only parentId. Any other module needs parentId
     * plus the owner: user1 and user2 when the target is "user", otherwise groupId set from
     * targetId. On success the caller receives the parsed entries together with the admin list,
     * the size limit and the used total.
     */
    @Override
    public void loadFileList(String moduleType,String fileId, String targetType,String targetId, String user1,String user2, final ResultCallback callback) {
        // Starts empty and is set in both branches before the request is sent, so the request
        // always goes to a real endpoint.
        String url = "";
        RequestParams params = new RequestParams();
        // When offline, the failure is reported at once and no request is made. The else branch
        // keeps the request from also being sent.
        if (!DeviceUtil.isNetworkAvailable()) {
            callback.onFailure(StringResources.getString(R.string.network_error));
        } else {
            if (TextUtils.equals("onlineDiskPersonal", moduleType)) {
                url = DiskUrls.filelistUrl;
                params.put("parentId",fileId);
            } else {
                url = DiskUrls.filelistAltUrl;
                params.put("parentId",fileId);
                if (TextUtils.equals("user", targetType)) { // 目标为个人网盘时，传user1、user2参数
                    params.put("user1",user1);
                    params.put("user2",user2);
                } else {
                    params.put("groupId",targetId);
                }
            }
            ApiClient.getWithTenant(url,params, new JsonResponseHandler(){
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);
                    try {
                        String errcode = JsonUtils.getString(response, "errcode");
                        String errmsg = JsonUtils.getString(response, "errmsg");
                        // The server code is compared as a string, so only an exact "0" counts as
                        // success. Any other code passes the server's own errmsg straight to the
                        // caller.
                        if (TextUtils.equals("0", errcode)) {
                            long sizeLimit = JsonUtils.getLong(response, "sizeLimit");
                            long totalUsed = JsonUtils.getLong(response, "totalUsed");
                            List<String> admins = new ArrayList<>();
                            String adminsStr = JsonUtils.getString(response, "admins");
                            // "admins" arrives as text holding a JSON array and is parsed again
                            // here. Each element is stored through toString, so [12,"a"] becomes
                            // "12" and "a". If the key is absent or empty, the list stays empty
                            // instead of failing.
                            if (!TextUtils.isEmpty(adminsStr)) {
                                JSONArray adminsArray = new JSONArray(adminsStr);
                                for (int i = 0; i < adminsArray.length(); i++) {
                                    admins.add(adminsArray.get(i).toString());
                                }
                            }
                            // Uses this class's private parser, which puts every directory before
                            // every file and marks each entry with its type.
                            List<FileVO> fileVOs = parseFileList(response);
                            callback.onSuccess(fileVOs,admins,sizeLimit,totalUsed);
                        } else {
                            callback.onFailure(errmsg);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure("获取文件列表失败");
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // Transport-level failures ignore the error and content and report the fixed
                    // list-failure message.
                    callback.onFailure("获取文件列表失败");
                }
            });

        }
    }

    /**
     * Searches by keyword. The type argument is sent as the "k" parameter, and owner parameters
     * follow the same rule as loadFileList.
     */
    public void searchFiles(String from, String type, String targetType, String targetId, String user1, String user2, final ListCallback callback) {
        // Same endpoint selection as loadFileList, but using the search URLs.
        String url = "";
        RequestParams params = new RequestParams();
        if (!DeviceUtil.isNetworkAvailable()) {
            callback.onFailure(StringResources.getString(R.string.network_error));
        } else {
            if (TextUtils.equals("onlineDiskPersonal", from)) {
                url = DiskUrls.searchUrl;
                params.put("k",type);
            } else {
                url = DiskUrls.searchAltUrl;
                params.put("k",type);
                if (TextUtils.equals("user", targetType)) { // 目标为个人网盘时，传user1、user2参数
                    params.put("user1",user1);
                    params.put("user2",user2);
                } else {
                    params.put("groupId",targetId);
                }
            }
            ApiClient.getWithTenant(url,params, new JsonResponseHandler(){
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);
                    try {
                        String errcode = JsonUtils.getString(response, "errcode");
                        String errmsg = JsonUtils.getString(response, "errmsg");
                        if (TextUtils.equals("0", errcode)) {
                            // Parses with DiskHelper.parseFileList, not the private parser. The
                            // result carries no admin or quota data, so ListCallback receives only
                            // the entries.
                            List<FileVO> fileVOs = DiskHelper.parseFileList(response);
                            callback.onSuccess(fileVOs);
                        } else {
                            callback.onFailure(errmsg);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure("获取文件列表失败");
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    callback.onFailure("获取文件列表失败");
                }
            });

        }
    }

    /**
     * Sorts the selection by type: directories are sent by getId and files by getUid. Entries
     * whose type is neither "dir" nor "file" are left out. A null list returns without any
     * callback. A source other than the two disk names sends no request.
     */
    public void deleteFiles(String from, List<FileVO> fileList, final OperationCallback callback) {
        String url = "";
        // Declared final because the anonymous handlers below read these lists after the method
        // has returned.
        final ArrayList<String> dirList = new ArrayList<>();
        final ArrayList<String> fileIds = new ArrayList<>();
        final RequestParams params = new RequestParams();
        final RequestParams paramsFile = new RequestParams();
        if (fileList != null) {
            if (!DeviceUtil.isNetworkAvailable()) {
                callback.onFailure(StringResources.getString(R.string.network_error));
            } else {
                for (FileVO fileVO : fileList) {
                    if (TextUtils.equals("dir",fileVO.getFileType())) {
                        dirList.add(fileVO.getId());
                    } else if (TextUtils.equals("file",fileVO.getFileType())) {
                        fileIds.add(fileVO.getUid());
                    }
                }
                if(TextUtils.equals("onlineDiskPersonal",from)){
                    url = DiskUrls.deleteDirUrl;
                    // Directory ids are joined with commas, so ids "a" and "b" go out as "a,b".
                    params.put("pathIds", StringUtils.joinWithSeparator(dirList,",",""));
                    // Directories are deleted first. The file request is only sent from this
                    // handler's onSuccess, so a failure here reports the delete-failure message
                    // and no file delete is attempted.
                    ApiClient.getWithTenant(url,params, new JsonResponseHandler(){
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            super.onSuccess(statusCode, response);
                            // 删除文件
                            paramsFile.put("ids", StringUtils.joinWithSeparator(fileIds,",",""));

                            // The file ids are added to paramsFile only now, just before the
                            // second request. The caller's onSuccess is called from this request's
                            // onFinish hook rather than from a parsed response.
                            ApiClient.getWithTenant(DiskUrls.deleteUrl, paramsFile, new JsonResponseHandler(){
                                @Override
                                public void onFinish() {
                                    callback.onSuccess();
                                }
                            });

                        }
                        @Override
                        public void onFailure(Throwable error, String content) {
                            callback.onFailure("删除文件失败");
                        }
                    });
                }else if(TextUtils.equals("onlineDiskGroup",from)){
                    // Shared-disk variant. It has the same two-step order, but both steps use the
                    // alternate URLs.
                    url = DiskUrls.deleteDirAltUrl;
                    params.put("pathIds", StringUtils.joinWithSeparator(dirList,",",""));
                    ApiClient.getWithTenant(url,params, new JsonResponseHandler(){
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            super.onSuccess(statusCode, response);
                            // 删除文件
                            paramsFile.put("ids", StringUtils.joinWithSeparator(fileIds,",",""));
                            ApiClient.getWithTenant(DiskUrls.deleteAltUrl, paramsFile, new JsonResponseHandler(){
                                @Override
                                public void onFinish() {
                                    callback.onSuccess();
                                }
                            });

                        }
                        @Override
                        public void onFailure(Throwable error, String content) {
                            callback.onFailure("删除文件失败");
                        }
                    });
                }

            }
        }
    }

    /**
     * Moves the selection into parentId with the same two-step scheme as deleteFiles: first a
     * directory request, then a file request sent from its success handler. Both requests carry
     * the same destination id.
     */
    @Override
    public void moveFiles(String from, String parentId, List<FileVO> fileList, final OperationCallback callback) {
        String url = "";
        final ArrayList<String> dirList = new ArrayList<>();
        final ArrayList<String> fileIds = new ArrayList<>();
        final RequestParams params = new RequestParams();
        final RequestParams paramsFile = new RequestParams();
        if (fileList != null) {
            if (!DeviceUtil.isNetworkAvailable()) {
                callback.onFailure(StringResources.getString(R.string.network_error));
            } else {
                // Directories are identified by id and files by uid, matching the private parser,
                // which sets uid only on file entries.
                for (FileVO fileVO : fileList) {
                    if (TextUtils.equals("dir",fileVO.getFileType())) {
                        dirList.add(fileVO.getId());
                    } else if (TextUtils.equals("file",fileVO.getFileType())) {
                        fileIds.add(fileVO.getUid());
                    }
                }
                if(TextUtils.equals("onlineDiskPersonal",from)){
                    url = DiskUrls.moveDirUrl;
                    params.put("pathIds", StringUtils.joinWithSeparator(dirList,",",""));
                    // The directory endpoint takes the destination as "parentId".
                    params.put("parentId",parentId);
                    ApiClient.getWithTenant(url,params, new JsonResponseHandler(){
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            super.onSuccess(statusCode, response);
                            paramsFile.put("ids", StringUtils.joinWithSeparator(fileIds,",",""));
                            // The file endpoint takes the same destination under the name
                            // "pathId". parentId is captured by the anonymous class, so it must
                            // stay effectively final.
                            paramsFile.put("pathId",parentId);
                            ApiClient.getWithTenant(DiskUrls.moveUrl, paramsFile, new JsonResponseHandler(){
                                @Override
                                public void onFinish() {
                                    callback.onSuccess();
                                }
                            });

                        }
                        @Override
                        public void onFailure(Throwable error, String content) {
                            callback.onFailure("移动文件失败");
                        }
                    });
                }else if(TextUtils.equals("onlineDiskGroup",from)){
                    // Shared-disk branch: the same order and parameter names, sent to the
                    // alternate move URLs.
                    url = DiskUrls.moveDirAltUrl;
                    params.put("pathIds", StringUtils.joinWithSeparator(dirList,",",""));
                    params.put("parentId",parentId);
                    ApiClient.getWithTenant(url,params, new JsonResponseHandler(){
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            super.onSuccess(statusCode, response);
                            paramsFile.put("ids", StringUtils.joinWithSeparator(fileIds,",",""));
                            paramsFile.put("pathId",parentId);
                            ApiClient.getWithTenant(DiskUrls.moveAltUrl, paramsFile, new JsonResponseHandler(){
                                @Override
                                public void onFinish() {
                                    callback.onSuccess();
                                }
                            });

                        }
                        @Override
                        public void onFailure(Throwable error, String content) {
                            callback.onFailure("移动文件失败");
                        }
                    });
                }

            }
        }
    }

    /**
     * Downloads one file into DiskHelper.getFileDir(id), named after the entry. It returns the
     * request handle, or null when nothing was sent: a null entry, a rejected name, too little
     * space, a local file error, or no network.
     */
    @Override
    public RequestHandle downloadFile(String from, FileVO fileVO, String newName, final ProgressCallback callback) {
        RequestHandle handle = null;
        if (fileVO != null) {
            String fileId = fileVO.getId();
            String uid = fileVO.getUid();
            String fileName = fileVO.getName();
            String url = DiskUrls.downloadUrl;
            RequestParams params = new RequestParams();
            // The server identifies the content by uid, while the local directory is keyed by the
            // entry's id.
            params.put("id", uid);
            // In share mode the newName argument carries the share id and goes out as "shareId".
            // The name on disk is still the entry's own name.
            if (TextUtils.equals("shareMode", from)) {
                params.put("shareId", newName);
            }
            // 先下载到临时文件，完成后再重命名
            File file = new File(DiskHelper.getFileDir(fileId), fileName + ".tmp");
            try {
                // Rejects names that would resolve outside the per-file directory, such as "../x".
                // The IOException is caught just below, so this ends the same way as any other
                // local failure.
                if (!isInsideDir(DiskHelper.getFileDir(fileId), fileName)) {
                    throw new IOException("invalid file name: " + fileName);
                }
                // Free space is compared with the declared size. For example, 10 MB free and a 12
                // MB file gives the storage message and a null handle, and no temp file is
                // created.
                long available = DeviceUtil.getAvailableStorage();
                long need = StringUtils.parseLongSafe(fileVO.getSizeInBytes());
                if (available < need) {
                    callback.onMessage("存储空间不足");
                    return handle;
                } else {
                    // Removes a temp file left by an earlier attempt so that the new download
                    // starts from an empty file.
                    if(file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
                callback.onStart();
                return handle;
            }
            // Connectivity is checked only after the temp file exists. When offline, the caller
            // gets the network message and the handle stays null.
            if (!DeviceUtil.isNetworkAvailable()) {
                callback.onMessage(StringResources.getString(R.string.network_error));
            } else {
                // Only "onlineDiskGroup" switches to the alternate URL. Personal and "shareMode"
                // downloads both use downloadUrl.
                if (TextUtils.equals("onlineDiskGroup", from)) {
                    url = DiskUrls.downloadAltUrl;
                }
                // The handler streams the response body into the temp file created above.
                handle = ApiClient.getWithTenant(url, params, new FileResponseHandler(file, false, false) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        callback.onMessage("下载失败");
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        // Renaming only after the body has been fully written means the real name
                        // never points at a partial download. The caller is then given the
                        // directory's absolute path through onError.
                        File newFile = new File(DiskHelper.getFileDir(fileId), fileName);
                        file.renameTo(newFile);
                        callback.onError(DiskHelper.getFileDir(fileId).getAbsolutePath());
                    }
                    @Override
                    public void onProgress(long currentBytes, long totalBytes) {
                        super.onProgress(currentBytes, totalBytes);
                        callback.onProgress(currentBytes,totalBytes);
                    }
                    @Override
                    public void onCancel() {
                        callback.onComplete();
                    }
                });
            }
        }
        return handle;
    }

    /**
     * Sends one entry as a single-element batch. The list is serialized to JSON under "params" and
     * POSTed to the batch upload URL.
     */
    @Override
    public void saveFile(FileVO fileVO, final OperationCallback callback) {
        if (fileVO != null) {
            if (!DeviceUtil.isNetworkAvailable()) {
                callback.onFailure(StringResources.getString(R.string.network_error));
            } else {
                List<FileSaveParamsVO> fileSaveParams = new ArrayList<>();
                RequestParams params = new RequestParams();
                // The entry's id, name and size go into the save parameters. The two "0" arguments
                // are fixed.
                FileSaveParamsVO fileSaveParamsVO = new FileSaveParamsVO(fileVO.getId(), fileVO.getName(), "0", fileVO.getSizeInBytes(), "0");
                fileSaveParams.add(fileSaveParamsVO);
                params.put("params", JsonUtils.toJson(fileSaveParams));
                ApiClient.postWithTenant(DiskUrls.batchUploadUrl, params, new JsonResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        try{
                            // errcode is read as an int with -1 as the default, so a missing code
                            // counts as failure. Only FileConstants.overQuotaCode gets the quota
                            // message, and every other non-zero code gets the generic save-failure
                            // text.
                            int errcode = JsonUtils.getIntOrDefault(response, "errcode", -1);
                            String errmsg = JsonUtils.getString(response, "errmsg");
                            if (errcode == 0) {
                                callback.onSuccess();
                            } else {
                                if (FileConstants.overQuotaCode == errcode) {
                                    callback.onFailure("超出网盘限制");

                                } else {
                                    callback.onFailure("文件保存失败!");

                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();

                        }
                    }
                    @Override
                    public void onFailure(Throwable error, String content) {
                        callback.onFailure("文件保存失败!");
                    }
                });
            }
        }
    }

    /**
     * A null entry fails at once with the rename message. Files are addressed by uid with
     * "filename", and directories by id with "pathId" and "dirName".
     */
    @Override
    public void renameFile(String from, FileVO fileVO, String newName, final OperationCallback callback) {
        String url = "";
        if (fileVO == null) {
            callback.onFailure("重命名失败");
        } else {
            if (!DeviceUtil.isNetworkAvailable()) {
                callback.onFailure(StringResources.getString(R.string.network_error));
            } else {
                RequestParams params = new RequestParams();
                if (TextUtils.equals("onlineDiskPersonal", from)) {
                    if (TextUtils.equals("file", fileVO.getFileType())) {
                        url = DiskUrls.renameUrl;
                        params.put("id",fileVO.getUid());
                        // The new name is URL-encoded before it is put in the parameters. With
                        // URLEncoder a space becomes "+", so "a b" is sent encoded as "a+b".
                        params.put("filename", URLEncoder.encode(newName));
                    } else if (TextUtils.equals("dir", fileVO.getFileType())) {
                        url = DiskUrls.renameDirUrl;
                        params.put("pathId",fileVO.getId());
                        params.put("dirName",URLEncoder.encode(newName));
                    }
                } else if (TextUtils.equals("onlineDiskGroup", from)) {
                    if (TextUtils.equals("file", fileVO.getFileType())) {
                        url = DiskUrls.renameAltUrl;
                        params.put("id",fileVO.getUid());
                        params.put("filename",URLEncoder.encode(newName));
                    } else if (TextUtils.equals("dir", fileVO.getFileType())) {
                        url = DiskUrls.renameDirAltUrl;
                        params.put("pathId",fileVO.getId());
                        params.put("dirName",URLEncoder.encode(newName));
                    }
                }
                // url is chosen only when the source is one of the two disk names and the type is
                // "dir" or "file".
                ApiClient.getWithTenant(url,params, new JsonResponseHandler(){
                    @Override
                    public void onSuccess(JSONObject response) {
                        super.onSuccess(response);
                        String errcode = JsonUtils.getString(response, "errcode");
                        String errmsg = JsonUtils.getString(response, "errmsg");
                        if (TextUtils.equals(errcode, "0")) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure(errmsg);
                        }
                    }
                    @Override
                    public void onFailure(Throwable error, String content) {
                        // The base handler's failure handling runs first, then the caller gets the
                        // fixed rename message.
                        super.onFailure(error, content);
                        callback.onFailure("重命名失败");
                    }
                });
            }
        }
    }

    /**
     * Always queries the alternate file-info endpoint, with the file id and owner parameters.
     */
    @Override
    public void getFileInfo(String fileId, String targetType, String user1, String user2, final FileCallback callback) {
        String url = DiskUrls.fileInfoAltUrl;
        if (!DeviceUtil.isNetworkAvailable()) {
            callback.onFailure(StringResources.getString(R.string.network_error));
        } else {
            RequestParams params = new RequestParams();
            params.put("id",fileId);
            if (TextUtils.equals("user", targetType)) { // 目标为个人网盘时，传user1、user2参数
                params.put("user1",user1);
                params.put("user2",user2);
            } else {
                params.put("groupId",user2);
            }
            ApiClient.getWithTenant(url,params, new JsonResponseHandler(){
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    try{
                        // A missing errcode becomes -1. Every non-zero code reports the same fixed
                        // message, so the server errmsg is not passed on.
                        int errcode = JsonUtils.getIntOrDefault(response, "errcode", -1);
                        String errmsg = JsonUtils.getString(response, "errmsg");
                        if (errcode == 0) {
                            // The nested "file" object is turned back into text and mapped onto
                            // FileVO. If the key is missing, getJSONObject throws and the catch
                            // below reports the failure. A null mapping result is also treated as
                            // failure.
                            FileVO fileVO = JsonUtils.fromJson(response.getJSONObject("file").toString(), FileVO.class);
                            if (fileVO ==  null) {
                                callback.onFailure("获取文件信息失败");
                            } else {
                                callback.onSuccess(fileVO);
                            }
                        } else {
                            callback.onFailure("获取文件信息失败");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        callback.onFailure("获取文件信息失败");
                    }
                }
                @Override
                public void onFailure(Throwable error, String content) {
                    callback.onFailure("获取文件信息失败");
                }
            });
        }
    }
    /**
     * Builds an upload task, queues it for UploadManager and saves it in the local database, then
     * returns it. Personal uploads attach the file as multipart "mfiles" under folder pathId.
     * Shared uploads send either groupId or the user1/user2 pair. Any other diskType leaves the
     * task null.
     */
    public UploadTaskVO createUploadTask(String filePath, String diskType, String pathId, String chatType, String groupId, String username, String currentUid) {
        File uploadFile = new File(filePath);
        RequestParams params = new RequestParams();
        UploadTaskVO uploadTaskVO = null;
        // For the personal disk, pathId is the target folder id.
        if(TextUtils.equals("onlineDiskPersonal", diskType)){
            params.put("pathId", pathId);
            try {
                // A missing local file is only logged, and the task is still built without the
                // "mfiles" part.
                params.put("mfiles",uploadFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                DiskLogger.log("addUploadJob", "FileNotFoundException");
            }
            // The task targets the username and the personal upload URL.
            uploadTaskVO = new UploadTaskVO(username, "psersonalPan", ApiUrls.getSimpleUploadPfileUrl(),params, filePath,uploadFile.getName(), pathId);
        } else if(TextUtils.equals("onlineDiskGroup", diskType)) {
            // The chat type is passed through as the task's source. The target becomes the group
            // id for "group" and currentUid for anything else.
            String from = chatType;
            String to = "";
            if (TextUtils.equals("group", chatType)) {
                params.put("groupId",groupId);
                to = groupId;
            } else {
                params.put("user1",username);
                params.put("user2",currentUid);
                to = currentUid;
            }
            uploadTaskVO = new UploadTaskVO(to, from, ApiUrls.getSimpleUploadUrl(), params, filePath, uploadFile.getName(), pathId);
        }
        // The task is queued before it is written to the database. Both calls receive the same
        // object that is returned.
        UploadManager.getInstance().enqueue(uploadTaskVO);
        SnapDBManager.getInstance(SnapApplication.getInstance()).saveUploadTask(uploadTaskVO);
        return uploadTaskVO;
    }
    /**
     * Downloads from the URL stored on the entry and sends no parameters. The local file handling
     * matches downloadFile, but the messages come from string resources and every early exit
     * returns null.
     */
    @Override
    public RequestHandle downloadFileFromUrl(FileVO fileVO,final ProgressCallback callback) {
        if (fileVO == null) {
            return null;
        } else {
            String fileId = fileVO.getId();
            String fileName = fileVO.getName();
            String url = fileVO.getDownloadUrl();
            // Same temp-then-rename scheme as downloadFile, but the request goes to the
            // download URL carried by the FileVO itself.
            File file = new File(DiskHelper.getFileDir(fileId), fileName + ".tmp");
            try {
                // Same containment check as downloadFile. Both the final name and the ".tmp" name
                // must stay inside the directory.
                if (!isInsideDir(DiskHelper.getFileDir(fileId), fileName)) {
                    throw new IOException("invalid file name: " + fileName);
                }
                long available = DeviceUtil.getAvailableStorage();
                long need = StringUtils.parseLongSafe(fileVO.getSizeInBytes());
                // Too little free space returns null before any file is touched.
                if (available < need) {
                    callback.onMessage(StringResources.getString(R.string.online_disk_model_storage_not_enough));
                    return null;
                } else {
                    if(file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
                callback.onStart();
                return null;
            }
            // When offline, null is returned directly. The empty temp file created above stays in
            // place.
            if (!DeviceUtil.isNetworkAvailable()) {
                callback.onMessage(StringResources.getString(R.string.network_error));
                return null;
            } else {
                return ApiClient.getWithTenant(url, null, new FileResponseHandler(file, false, false) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        callback.onMessage(StringResources.getString(R.string.online_disk_model_download_failed));
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        // The temp file is renamed to its final name in the same directory, and
                        // the caller then receives the directory's absolute path through onError.
                        File newFile = new File(DiskHelper.getFileDir(fileId), fileName);
                        file.renameTo(newFile);
                        callback.onError(DiskHelper.getFileDir(fileId).getAbsolutePath());
                    }
                    @Override
                    public void onProgress(long currentBytes, long totalBytes) {
                        super.onProgress(currentBytes, totalBytes);
                        callback.onProgress(currentBytes,totalBytes);
                    }
                    @Override
                    public void onCancel() {
                        callback.onComplete();
                    }
                });
            }
        }
    }

    /**
     * Resolves both the final path and its ".tmp" sibling canonically and requires each one to
     * start with the directory plus a separator. The trailing separator stops a sibling that
     * shares a prefix from passing: with dir "/d/12", the name "../123/x" resolves to "/d/123/x",
     * which does not start with "/d/12/". If canonical resolution fails, the name is rejected.
     */
    private static boolean isInsideDir(File dir, String name) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return new File(dir, name).getCanonicalPath().startsWith(base)
                    && new File(dir, name + ".tmp").getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds the list with directories first, then files. Every field except creator is read with
     * getString, which throws when the key is missing. A JSONException stops parsing and returns
     * what was built so far: if the third file lacks "preview", the result holds every directory
     * and the first two files.
     */
    private List<FileVO> parseFileList(JSONObject jobDir) {
        List<FileVO> list = new ArrayList<>();
        try {
            JSONArray dir = JsonUtils.getJSONArray(jobDir, "dir");
            for (int i = 0; i < dir.length(); i++) {
                FileVO fileVO = new FileVO();
                JSONObject dirJson = (JSONObject)dir.get(i);
                // Directory entries get id and parent but no uid. This is why delete and move
                // address directories by id.
                fileVO.setFileType("dir");
                fileVO.setFileAmount(dirJson.getString("fileAmount"));
                fileVO.setId(dirJson.getString("id"));
                fileVO.setName(dirJson.getString("name"));
                fileVO.setOrderNumber(dirJson.getString("orderNumber"));
                fileVO.setOwner(dirJson.getString("owner"));
                fileVO.setCreator(JsonUtils.getString(dirJson,"creator"));
                fileVO.setParent(dirJson.getString("parent"));
                list.add(fileVO);
            }
            JSONArray file = JsonUtils.getJSONArray(jobDir, "file");
            for (int i = 0; i < file.length(); i++) {
                FileVO fileVO = new FileVO();
                JSONObject fileJson = (JSONObject)file.get(i);
                // File entries carry both id and uid. Delete, move, rename and download send the
                // uid, while the local download directory is keyed by the id.
                fileVO.setFileType("file");
                fileVO.setCompressed(fileJson.getString("compressed"));
                fileVO.setDescription(fileJson.getString("description"));
                fileVO.setId(fileJson.getString("id"));
                fileVO.setUid(fileJson.getString("uid"));
                fileVO.setName(fileJson.getString("name"));
                fileVO.setOwner(fileJson.getString("owner"));
                fileVO.setPath(fileJson.getString("path"));
                fileVO.setPreview(fileJson.getString("preview"));
                fileVO.setPublisherName(fileJson.getString("publisherName"));
                fileVO.setSizeInBytes(fileJson.getString("sizeInBytes"));
                fileVO.setType(fileJson.getString("type"));
                fileVO.setUid(fileJson.getString("uid"));
                fileVO.setUploadTime(fileJson.getString("uploadTime"));
                fileVO.setIsImage(fileJson.getString("isImage"));
                list.add(fileVO);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

}
