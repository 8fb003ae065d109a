/*
 * Derives a device identifier by collecting the telephony device ID, the Wi-Fi MAC, the system
 * serial property and the CPU serial from /proc/cpuinfo. The non-empty parts are joined with "_"
 * and the MD5 digest of the joined string is returned as lowercase hex. getWifiStatus supplies the
 * MAC part and may turn on Wi-Fi and block while it waits for an address.
 */
package com.neusoft.saca.cloudpush.sdk.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.neusoft.saca.cloudpush.sdk.log.CPLog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 
 * @DESCRIPTION 获取终端用户信息. 
 *
 */
public class CopyOfPhoneStatusInfo {
	
	
	private static final String TAG = "PhoneStatusInfo";
	
	/** 未知 **/
	public static final String UNKNOWN = "Unknown";
		/** 尝试获取WIFI MAC的最大次数 */
	private static final int MAX_RETRY = 3;

	/**
	 * 获取Wifi状态信息
	 * 
	 */
	public static String getWifiStatus(Context rContext) {
		// The initial value is overwritten on every path below, so the result is the MAC or
		// UNKNOWN.
		String macAddress = "Unknown";
		WifiManager wifimanager = (WifiManager) rContext.getSystemService(Context.WIFI_SERVICE);
		// 如果没有连接WIFI热点, 第一次获取得到的mac是null
		wifimanager.getConnectionInfo();
		WifiInfo wifiinfo = wifimanager.getConnectionInfo();
		if (wifiinfo == null) {
			macAddress = null;
		} else {
			macAddress = wifiinfo.getMacAddress();
		}

		if (TextUtils.isEmpty(macAddress)) {
			// Enables Wi-Fi and then polls up to MAX_RETRY times at 3 s intervals, blocking the
			// calling thread for up to about 9 s. An interrupt restores the thread's flag and
			// stops polling, leaving UNKNOWN if no address was read.
			wifimanager.setWifiEnabled(true);
			// 直接获取可能会返回null, 断点调试增加等待时间则可以
			for (int i = 0; i < MAX_RETRY; i++) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException ie) {
					CPLog.e(TAG, "getWifiStatus", ie);
					Thread.currentThread().interrupt();
					break;
				}
				wifiinfo = wifimanager.getConnectionInfo();
				if (wifiinfo == null) {
					macAddress = null;
				} else {
					macAddress = wifiinfo.getMacAddress();
				}
				if (!TextUtils.isEmpty(macAddress)) {
					break;
				}
			}
			// 如果还没有mac,就设置mac为未知
			if (TextUtils.isEmpty(macAddress)) {
				macAddress = UNKNOWN;
			}
		}
		return macAddress;
	}
	
	
	/**
	 * 创建设备唯一序列号<br>
	 * 如无法获取唯一序列号, 在规定时间内如再次获取读终端序列号一致<br>
	 * 若读取时间段之间终端无升级操作, 终端序列号确保保持不变
	 * 
	 * @return 唯一序列号
	 */
	public static String createUniqueDeviceId (Context rContext) {
		CPLog.i(TAG, "createUniqueDeviceId_BEGIN");
		StringBuffer uniqueId = new StringBuffer();
		
		// 获取IMEI值
		TelephonyManager tm = (TelephonyManager) rContext.getSystemService(Context.TELEPHONY_SERVICE);  
		// May be empty or null; the isEmpty check below then leaves this part out.
		String deviceId = tm.getDeviceId();
		String newId = getWifiStatus(rContext);
		String bId = "";
		// Mapping the failure to one fixed literal keeps this part the same across repeated failed
		// reads.
		if (UNKNOWN.equals(newId)) {
			// 如果无法获取WIFI MAC, 那么再次获取的MAC也是无法获取的， 故需要设置规则保证再次
			// 获取MAC为unkown-mac
			newId = "unkown-mac";
		}
		String xId = "";
		
		// 获取机顶盒序列号
		try {  
            // Reads the ro.serialno property through reflection on android.os.SystemProperties;
            // any failure leaves this part empty.
            Class<?> classType = Class.forName("android.os.SystemProperties");  
            Method getSnMethod = classType.getMethod("get", String.class);  
            xId = (String) (getSnMethod.invoke(classType, "ro.serialno"));  
        } catch (Exception ix) {
        	xId = "";
        	CPLog.e(TAG, "can't get serial id", ix);
        }
		
		// 获取CPUSerial
		String str = "", strCPU = "";
		Process pp = null;
		LineNumberReader input = null;
		try {
			// Scans at most 99 lines for the first one that contains "Serial" and keeps the
			// trimmed text after its first colon; for example, "Serial : 0123abcd" gives
			// "0123abcd". End of input or an IOException leaves the part empty.
			pp = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			input = new LineNumberReader(ir);
			for (int i = 1; i < 100; i++) {
				str = input.readLine();
				if (str != null) {
					if (str.indexOf("Serial") > -1) {
						strCPU = str
								.substring(str.indexOf(":") + 1, str.length())
								.trim();
						break;
					}
				} else {
					break;
				}
			}
		} catch (IOException ex) {
			CPLog.e(TAG, "can't get cpu id", ex);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ce) {
					CPLog.e(TAG, "can't close cpuinfo reader", ce);
				}
			}
			if (pp != null) {
				pp.destroy();
			}
		}

		// Parts are appended in a fixed order, device ID, MAC, serial, then CPU, each but the last
		// followed by "_", so the hash depends on that order.
		StringBuilder sBuffer = new StringBuilder();
		if (!TextUtils.isEmpty(deviceId)) {
			sBuffer.append(deviceId).append("_");
			if ( !"".equals(bId) ) {
				// If bId already exists, compare with new one
				if (!deviceId.equals(bId) ) {
					CPLog.i(TAG, "deviceID has changed, old : " + bId + "; new : " + deviceId);
				}
			}
		}
		if (!TextUtils.isEmpty(newId)) {
			// Colons are removed, so "aa:bb:cc" contributes "aabb cc" without separators, that is
			// "aabbcc".
			newId = newId.replace(":", "");
			sBuffer.append(newId).append("_");
			// bId exists, compare with new id
			if ( !"".equals(bId) ) {
				if (!newId.equals(bId) ) {
					CPLog.i(TAG, "wifimac has changed, old : " + bId + "; new : " + newId);
				}
			}
		}
		if (!TextUtils.isEmpty(xId)) {
			sBuffer.append(xId).append("_");
			// bId exists, compare with new id
			if ( !"".equals(bId) ) {
				if (! xId.equals(bId) ) {
					CPLog.i(TAG, "serialNO has changed, old : " + bId + "; new : " + xId);
				}
			}
		}
		// An empty CPU serial and this one literal value are both left out of the joined string.
		if (!TextUtils.isEmpty(strCPU) && !strCPU.equals("0000000000000000")) {
			sBuffer.append(strCPU);
			// bId exists, compare with new id
			if ( !"".equals(bId) ) {
				if (! strCPU.equals(bId) ) {
					CPLog.i(TAG, "cpuID has changed, old : " + bId + "; new : " + strCPU);
				}
			}
		}
		CPLog.d(TAG, "getUniqueDeviceId = " + sBuffer.toString());

        // MD5 yields 16 bytes, which are written as 32 lowercase hex digits. If the algorithm is
        // unavailable the method returns the empty string, and the bytes come from the platform
        // default charset.
        try {
        	MessageDigest messageDigest = 
        			MessageDigest.getInstance("MD5");
        	messageDigest.update(sBuffer.toString().getBytes());
        	byte[] mdBytes = messageDigest.digest();
        	for (byte b : mdBytes) {
        		uniqueId.append(String.format("%02x", b & 0xff));
        	}
        } catch (NoSuchAlgorithmException e) {
        	CPLog.e(TAG, "DeviceId changer error.", e);
        }
    	CPLog.i(TAG, "createUniqueDeviceId_END:" + uniqueId.toString());
		return uniqueId.toString();
	}
}
