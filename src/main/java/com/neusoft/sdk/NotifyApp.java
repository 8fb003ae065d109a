/*
 * Background watcher: initWait starts a thread that, holding the flag lock, checks once a second
 * whether the app is in the background and, when it is, ends the session via NeuService.onExit,
 * starts an upload and waits. sendNotify starts a thread that clears the flag and wakes the waiter
 * so polling resumes.
 */
package com.neusoft.sdk;

import android.content.Context;

public class NotifyApp {
	static NotifyApp instance;

	// wait使用
	private String[] flag = { "false" };
	// 无锁读取时使用，与 flag[0] 保持一致
	private volatile boolean waiting = false;

	public static NotifyApp getInstance() {
		synchronized (NotifyApp.class) {
			if (instance == null) {
				instance = new NotifyApp();
			}
		}
		return instance;
	}

	public void initWait() {
		getInstance().new WaitThread("waiter").start();
	}

	public void sendNotify() {
		getInstance().new NotifyThread("notify").start();
	}


	class WaitThread extends Thread {
		public WaitThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			synchronized (flag) {
				while (true) {
					try {
						if (flag[0].equals("false")) {
							this.sleep(1000);
							Context context = NeuSdkApplication.neuSdkContext();
							if(NeuCall.isBackground(context)) {
								flag[0] = "true";
								waiting = true;
								NeuService.onExit();
								NeuDispatcher.getInstance().onUpload(NeuSdkApplication.neuSdkContext(), false);
								// wait() releases the flag monitor, which is what lets
								// NotifyThread enter its synchronized block.
								flag.wait();
							}
						} 
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	class NotifyThread extends Thread {
		public NotifyThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			if (waiting) {
				synchronized (flag) {
					if (flag[0].equals("true")) {
						flag[0] = "false";
						waiting = false;
						flag.notifyAll();
					}
				}
			}
		}
	}
}
