/*
 * Downloads one URL to a local file path on the AsyncTask background thread and then sends the
 * caller's broadcast on the main thread. The no-argument downloadFile first opens a connection
 * only to read the content length, then passes the URL and target File to the two-argument
 * overload. That overload streams the body into the file. A missing or non-positive length, a
 * malformed URL or any IOException ends the work with false.
 */
package com.neusoft.saca.cloudpush.sdk.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloadTask extends AsyncTask<Void, Void, Boolean> {
    //连接及读取超时时间
    private static final int CONNECTION_TIME_OUT = 30*1000;
    private static final int READ_TIME_OUT = 60*1000;
    private String filePath;
    private String downloadUrl;
    /**
     * Unused by the shown methods; the download runs as a single stream.
     */
    private int threadNum = 1;
    private Intent intent;
    private Context context;
    /**
     * Counts bytes written across the instance's lifetime and is never reset; it feeds only the
     * log output.
     */
    private int downloadLength = 0;

    private static final String TAG = FileDownloadTask.class.getSimpleName();

    public FileDownloadTask(Context context, Intent intent,String downloadUrl, String filePath ){
        this.downloadUrl = downloadUrl;
        this.filePath = filePath;
        this.intent = intent;
        this.context = context;
    }

    /**
     * Streams the whole response body into the file in 1024-byte chunks. It returns false on the
     * first IOException and true once the stream reaches end of input. Both streams are closed in
     * finally, whichever way it ends.
     */
    private boolean downloadFile(URL url, final File file) {
        BufferedInputStream bin = null;
        RandomAccessFile outStream = null;
        try {
            // This is a second connection. The first one, opened in downloadFile(), is used
            // just to read the length.
            URLConnection conn = url.openConnection();
            conn.setReadTimeout(READ_TIME_OUT);
            conn.setConnectTimeout(CONNECTION_TIME_OUT);
            conn.setAllowUserInteraction(true);
            byte[] buffer = new byte[1024];
            int offset = 0;
            bin = new BufferedInputStream(conn.getInputStream());
            // "rwd" makes each write reach the storage device synchronously. Truncating to length
            // 0 ensures a shorter download does not leave stale bytes from an earlier file at the
            // end.
            outStream = new RandomAccessFile(file, "rwd");
            outStream.setLength(0);
            outStream.seek(0);
            while ((offset = bin.read(buffer, 0, buffer.length)) != -1) {
                outStream.write(buffer, 0, offset);
                downloadLength+=offset;
            }
            Log.d(TAG, "current thread task has finished,all size:" + downloadLength);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Returns true only if the length probe reports a positive size and the streamed copy finishes
     * without an IOException.
     */
    private boolean downloadFile(){
        URL url = null;
        try {
            url = new URL(downloadUrl);
            Log.d(TAG, "download file http path:" + downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(READ_TIME_OUT);
            conn.setConnectTimeout(CONNECTION_TIME_OUT);
            conn.setChunkedStreamingMode(0);
            conn.setRequestMethod("GET");
            int downloadSize = 0;
            // 获得文件长度
            downloadSize = conn.getContentLength();// 根据响应获取文件大小
            // The probe connection is dropped before the separate download connection is opened.
            conn.disconnect();
            if (downloadSize <= 0) {
                Log.d(TAG, "读取文件失败");
                return false;
            }
            File file = new File(filePath);
            boolean success =downloadFile(url ,file);
            Log.d(TAG, " all of downloadSize:" + downloadSize);
            return success;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    protected Boolean doInBackground(Void... params) {
        return downloadFile();
    }

    /**
     * The intent is broadcast whether or not the download succeeded, so receivers must check the
     * file themselves. A null intent means nothing is sent.
     */
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if(result){
            if(intent!=null){
                context.sendBroadcast(intent);
            }
        }else{
            if(intent!=null){
                context.sendBroadcast(intent);
            }
        }

    }

}
