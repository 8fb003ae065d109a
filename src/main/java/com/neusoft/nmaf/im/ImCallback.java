package com.neusoft.nmaf.im;

/**
 * Result of an IM or server call, delivered on the main thread.
 */
public interface ImCallback {

    void onSuccess(Object data);

    void onFailure(int code, String msg);
}
