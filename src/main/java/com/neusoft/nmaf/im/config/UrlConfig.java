package com.neusoft.nmaf.im.config;

import com.neusoft.nmaf.common.ServerUrls;

/**
 * Server base for the pingan screens.
 */
public class UrlConfig {

    /**
     * The user server base from ServerUrls.getServerConfig().
     */
    public static String getBaseUrl() {
        return ServerUrls.getServerConfig().getUserUrl();
    }
}
