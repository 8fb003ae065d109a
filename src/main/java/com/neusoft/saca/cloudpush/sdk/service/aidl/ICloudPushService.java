/*
 * Declares the calls CloudPushManager makes on CloudPushService through its binder, with connect,
 * sendMessage, register, password and unregister returning an int. Stub defines no onTransact, so
 * it only answers calls made on the local object that queryLocalInterface returns.
 */
package com.neusoft.saca.cloudpush.sdk.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface of CloudPushService, bound by CloudPushManager. Both run in the same process, so the
 * binder is always the local Stub.
 */
public interface ICloudPushService extends IInterface {

	void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException;

	int register(String url, RegInfo regInfo) throws RemoteException;

	int password(String url, RegInfo regInfo) throws RemoteException;

	int unregister(String url, RegInfo regInfo) throws RemoteException;

	int connect(String url, String deviceToken, String verificationCode, boolean isSocket) throws RemoteException;

	void disconnect() throws RemoteException;

	boolean isConnected() throws RemoteException;

	void heartbeat() throws RemoteException;

	int sendMessage(String url, Message message) throws RemoteException;

	String getDeviceToken() throws RemoteException;

	void setDebug(boolean debug) throws RemoteException;

	/**
	 * An implementation extends Stub; the constructor attaches the object under DESCRIPTOR so
	 * asInterface can find it through the binder.
	 */
	abstract class Stub extends Binder implements ICloudPushService {
		private static final String DESCRIPTOR = "com.neusoft.saca.cloudpush.sdk.service.aidl.ICloudPushService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ICloudPushService asInterface(IBinder obj) {
			// queryLocalInterface returns the object attached under DESCRIPTOR, or null for a
			// binder without it, and the cast then yields null as well.
			return obj == null ? null : (ICloudPushService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
