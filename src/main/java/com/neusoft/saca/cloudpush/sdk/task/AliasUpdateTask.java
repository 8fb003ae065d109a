/*
 * Wraps one alias update as a Callable so an executor can run it off the caller's thread. The
 * Boolean result is whatever the persistent HTTP connection's alias call returns for the message.
 */
package com.neusoft.saca.cloudpush.sdk.task;

import com.neusoft.saca.cloudpush.sdk.http.HTTPPersistentConnection;
import com.neusoft.saca.cloudpush.sdk.message.AliasMessage;

import java.util.concurrent.Callable;

public class AliasUpdateTask implements Callable<Boolean>{

    private HTTPPersistentConnection http;
    private AliasMessage aliasMsg;

    public AliasUpdateTask(HTTPPersistentConnection http, AliasMessage aliasMsg){
        this.http = http;
        this.aliasMsg = aliasMsg;
    }

    @Override
    public Boolean call(){
        return http.alias(aliasMsg);
    }

}
