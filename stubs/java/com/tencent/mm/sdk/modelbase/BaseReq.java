/* Stand-in for the WeChat SDK: a request sent to WeChat. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    /** Echoed in the response, so the sender can match them. */
    public String transaction;
}
