package com.neusoft.saca.cloudpush.sdk.message;

/**
 * Request to rest/aliasbind (action "set" or "remove") and the server's reply to it.
 */
public class AliasMessage {

    private String appid;
    private String token;
    private String action;
    private String alias;
    /** reply code, BaseMessage.SUCCESS when the server took the request */
    private int COD;

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean ok() {
        return COD == BaseMessage.SUCCESS;
    }
}
