/* Stand-in for the Sina Weibo SDK: the message of a share request. */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public WebpageObject mediaObject;
}
