/*
 * Hands out one shared ServerConfig holding the base URLs for the user center, IM, file, library,
 * extension, knowledge base, light-app and websocket servers. The object is created on first use.
 * Every call to getServerConfig then writes all nine URLs into it again before returning it.
 */
package com.neusoft.nmaf.common;

import com.neusoft.nmaf.im.avatar.ServerConfig;
import com.neusoft.nmaf.im.UserConfigManager;

public class ServerUrls {
    // 服务器配置
    private static ServerConfig instance = null;

    /**
     * 本地文件标记
     */
    public final static String getLocalFileTag() {
        return "local_file";
    }

    public final static ServerConfig getServerConfig() {
        // Created on the first call and reused afterwards, so all callers share one object.
        if (instance == null) {
            instance = new ServerConfig();
        }

        // The flag is read on each call and the setters run each time. A URL changed elsewhere on
        // the shared instance is therefore reset to these values on the next getServerConfig call.
        if (UserConfigManager.getInstance().isRegisterableDisabled()) {
            // 用户中心服务器地址
            instance.setUserUrl("https://cloud.example/co/");
            // IM服务器地址
            instance.setImUrl("https://cloud.example/snap-app-im/");
            // 文件服务器地址
            instance.setFileServerUrl("https://cloud.example/snap-engine-file/");
            // 个人文库服务器地址
            instance.setPfileUrl("https://cloud.example/co/pan/");
            // 全局文库服务器地址
            instance.setStaticUrl("https://cloud.example/co/pan/gfile/");
            // 扩展服务器地址
            instance.setExtraUrl("https://cloud.example/co/pan/mobile/");
            // 公共知识库服务器地址
            instance.setRestUrl("http://library.example/");
            // 轻应用服务器地址
            instance.setResourceUrl("https://push.example:8083/CloudPush/");
            // 消息推送服务器
            instance.setMainUrl("wss://cloud.example/snap-app-im/chatdemo/chat/");
        } else {
            // 用户中心服务器地址
            instance.setUserUrl("https://cloud.example/co/");
            // IM服务器地址
            instance.setImUrl("https://cloud.example/snap-app-im/");
            // 文件服务器地址
            instance.setFileServerUrl("https://cloud.example/snap-engine-file/");
            // 个人文库服务器地址
            instance.setPfileUrl("https://cloud.example/co/pan/");
            // 全局文库服务器地址
            instance.setStaticUrl("https://cloud.example/co/pan/gfile/");
            // 扩展服务器地址
            instance.setExtraUrl("https://cloud.example/co/pan/mobile/");
            // 公共知识库服务器地址
            instance.setRestUrl("http://library.example/");
            // 轻应用服务器地址
            instance.setResourceUrl("https://push.example:8083/CloudPush/");
            // 消息推送服务器
            instance.setMainUrl("wss://cloud.example/snap-app-im/chatdemo/chat/");
        }

        return instance;
    }
}
