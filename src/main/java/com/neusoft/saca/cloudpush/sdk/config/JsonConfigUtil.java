/*
 * Reads the asset config/server.properties as JSON and maps it onto ServiceConfig with Gson. JSON
 * keys are matched to ServiceConfig field names, and absent keys keep that class's field defaults.
 */
package com.neusoft.saca.cloudpush.sdk.config;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.neusoft.saca.cloudpush.sdk.log.CPLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JsonConfigUtil {
    private static final String TAG = JsonConfigUtil.class.getSimpleName();
    private static final String CONFIG_FILE = "config/server.properties";

    /**
     * 读取assets中的JSON配置内容
     */
    private static String getJsonConfig(Context context) {
        String json = "";
        try (InputStream is = context.getAssets().open(CONFIG_FILE)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int bytesRead = 0;
            byte[] buffer = new byte[1024];
            // Copies the whole asset in 1 KB chunks; read returns -1 at the end of the stream,
            // which ends the loop.
            while ((bytesRead = is.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            json = new String(outputStream.toByteArray(), "UTF-8");
            return outputStream.toString();
        } catch (IOException ex) {
            CPLog.e(TAG, "getControlURL", ex);
        }
        // On an IOException, such as a missing asset, the empty string is returned.
        return json;
    }

    public static ServiceConfig getConfig(Context context) {
        String json = getJsonConfig(context);
        ServiceConfig ret = null;
        try {
            Gson gson = new Gson();
            // A malformed document is logged and yields null, so callers must handle a null
            // config.
            ret = gson.fromJson(json, ServiceConfig.class);
        } catch (JsonSyntaxException ex) {
            CPLog.e(TAG, "getConfig", ex);
        }
        return ret;
    }

}
