/* Stand-in for the Tencent QQ SDK: a failed request, the type IUiListener.onError takes. This
 * stand-in never fails a request, so it carries nothing. */
package com.tencent.tauth;

public class UiError {
}
