package com.neusoft.saca.cloudpush.sdk.timer;

/**
 * Called by CallbackTimer when its time is up.
 */
public interface ITimerCallback {
	void timedOut(CallbackTimer timer);
}
