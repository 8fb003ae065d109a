/* Stand-in for the Xiaomi push SDK: a pushed message. This stand-in hands out registration ids only
 * and delivers no messages, so the class is just the type PushMessageReceiver's hooks name. */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
}
