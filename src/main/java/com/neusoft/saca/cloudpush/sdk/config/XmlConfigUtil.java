/*
 * Builds a ServiceConfig from the XML asset config/config.xml and caches it in a static field.
 * getConfig creates a config with defaults and parses the asset through getConfigXMLFile. It then
 * overrides server URL, sdcard DB, wifi status and default manufacturer, each from its XPath when
 * that text is non-empty. Every later call returns the same cached object without reading the
 * asset again.
 */
package com.neusoft.saca.cloudpush.sdk.config;

import android.content.Context;
import android.text.TextUtils;

import com.neusoft.saca.cloudpush.sdk.log.CPLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class XmlConfigUtil {
    private static final String TAG = XmlConfigUtil.class.getSimpleName();

    private static final String CONFIG_FILE = "config/config.xml";

    private static final String XPATH_SERVER_URL = "/config/server_url";
    private static final String XPATH_SDCARD_DB = "/config/sdcard_db";
    private static final String XPATH_WIFI_STATUS = "/config/wifi_status";
    private static final String XPATH_DEFAULT_MANUFACTURER = "/config/default_manufacturer";

    /**
     * Set on the first getConfig call and reused for the life of the process.
     */
    private static ServiceConfig mConfig = null;

    /**
     * 获取config.xml文件树型结构
     *
     * @param context
     * @return config.xml的树型结构，获取失败返回null
     */
    private static Document getConfigXMLFile(Context context) {
        CPLog.i(TAG, "getConfigXMLFile");
        Document xmlDoc = null;
        InputStream is = null;
        try {
            is = context.getResources().getAssets().open(CONFIG_FILE);
            // The asset is buffered fully and then parsed from the in-memory bytes.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int bytesRead = 0;
            byte[] buffer = new byte[1024];
            while ((bytesRead = is.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            String body = outputStream.toString();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbf.newDocumentBuilder();
            xmlDoc = builder.parse(new ByteArrayInputStream(body.getBytes()));
        } catch (Exception e) {
            CPLog.e(TAG, "get Document from config.xml: failure", e);
            CPLog.i(TAG, "getConfigXMLFile");
            // Any failure, from a missing asset to malformed XML, yields null, and getConfig then
            // keeps its defaults.
            return null;
        } finally {
            // Closing happens on both the success and failure paths; errors from close are
            // ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
        CPLog.i(TAG, "getConfigXMLFile:" + xmlDoc.toString());
        return xmlDoc;
    }

    /**
     * 获取服务配置，读取一次后缓存
     */
    public static ServiceConfig getConfig(Context context) {
        if (mConfig != null) {
            return mConfig;
        }
        // The cache is filled before reading, so even if reading throws, the defaults object is
        // cached and returned from then on.
        mConfig = new ServiceConfig();

        CPLog.i(TAG, "getConfig");
        try {
            String evaluResult = "";
            Document dom = getConfigXMLFile(context);
            if (dom != null) {
                // 生成XPath对象
                XPath xpath = XPathFactory.newInstance().newXPath();
                // 获取Server Url
                evaluResult = xpath.evaluate(XPATH_SERVER_URL, dom);
                if (!TextUtils.isEmpty(evaluResult)) {
                    mConfig.setServerUrl(evaluResult);
                }
                evaluResult = xpath.evaluate(XPATH_SDCARD_DB, dom);
                if (!TextUtils.isEmpty(evaluResult)) {
                    mConfig.setSdcardDB(evaluResult);
                }

                evaluResult = xpath.evaluate(XPATH_WIFI_STATUS, dom);
                if (!TextUtils.isEmpty(evaluResult)) {
                    mConfig.setWifiStatus(evaluResult);
                }

                evaluResult = xpath.evaluate(XPATH_DEFAULT_MANUFACTURER, dom);
                if (!TextUtils.isEmpty(evaluResult)) {
                    mConfig.setDefaultManufacturer(evaluResult);
                }
            }
        } catch (Exception ex) {
            CPLog.e(TAG, "getConfig from config.xml: failure", ex);
        }
        return mConfig;
    }

}
