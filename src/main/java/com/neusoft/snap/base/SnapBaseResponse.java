package com.neusoft.snap.base;

import java.io.Serializable;

/**
 * Base of the responses read with Gson: the server's status code ("0" means success) and its
 * message.
 */
public class SnapBaseResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
