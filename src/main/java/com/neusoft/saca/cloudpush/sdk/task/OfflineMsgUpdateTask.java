/*
 * Sends an offline-message response through the persistent HTTP connection as a Callable and
 * retries up to three times. The result is true as soon as one attempt succeeds.
 */
package com.neusoft.saca.cloudpush.sdk.task;

import com.neusoft.saca.cloudpush.sdk.http.HTTPPersistentConnection;
import com.neusoft.saca.cloudpush.sdk.message.OfflineMessageResp;

import java.util.concurrent.Callable;

public class OfflineMsgUpdateTask implements Callable<Boolean>{

    private HTTPPersistentConnection http;
    private OfflineMessageResp ofm;

    public OfflineMsgUpdateTask(HTTPPersistentConnection http,OfflineMessageResp ofm){
        this.http = http;
        this.ofm = ofm;
    }

    @Override
    public Boolean call() throws InterruptedException {
        int i = 0;
        Boolean flag = false;
        // Sleeps 5 seconds after every failure, the third included. Three failures therefore take
        // about 15 seconds of waiting before returning false, and an interrupt during a sleep
        // propagates out of call.
        while(!flag&&i<3){
            i++;
            flag = http.offlines(ofm);
            if(flag==false){
                Thread.sleep(5000);
            }
        }
        return flag;
    }

}
