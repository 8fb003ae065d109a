/* Stand-in for the Tencent QQ SDK: the outcome of a request. */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
