/*
 * Bundles one device's push-registration details, passes them between processes as a Parcelable,
 * and maps them to short JSON keys through the Gson annotations. The four-argument constructor
 * captures the creation time and builds the maker string from the platform's Build values, while
 * the setters fill in everything else. Only twelve fields travel through a Parcel, and both
 * directions use one fixed order. osType, secret and timestamp are left out of the Parcel, so a
 * copy rebuilt on the other side has osType back at "1", secret null and timestamp 0.
 */
package com.neusoft.saca.cloudpush.sdk.service.aidl;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

public class RegInfo implements android.os.Parcelable{

    /**
     * Serialized under the JSON key "OS"; because it is never parcelled, a parcel-built copy
     * always reports the default "1".
     */
    @SerializedName("OS")
    private String osType = "1";// 系统类型，目前定死是安卓系统,值是1
    @SerializedName("UID")
    private String uniqueId; // 手机设备的唯一ID
    /**
     * appName, appId, nonParty and broadcastAction carry no SerializedName, so Gson writes them
     * under their Java field names.
     */
    private String appName; // 使用SDK应用的名字

    @SerializedName("ANM")
    private String aliasName;

    @SerializedName("MA")
    private String mail;

    @SerializedName("PN")
    private String phone;

    @SerializedName("PKG")
    private String appPackageName; // 应用的包名

    private String appId;// 使用SDK应用的Id
    @SerializedName("MK")
    private String maker;// 手机的厂商
    @SerializedName("AID")
    private String appKey;
    @SerializedName("DT")
    private String deviceToken; // 设备唯一ID
    /**
     * secret is not written to the Parcel, so it must be set again on any copy received over the
     * binder.
     */
    @SerializedName("SEC")
    private String secret;
    /**
     * Set from the wall clock in milliseconds by the four-argument constructor only; the Parcel
     * constructor leaves it at 0.
     */
    @SerializedName("TS")
    private long timestamp;
    private int nonParty = 0;
    private String broadcastAction;

    /**
     * Manufacturers compared case-insensitively in the constructor; these two get a ":" separator
     * in maker, and all others get "-".
     */
    private static final String MF_HUAWEI = "HUAWEI";
    private static final String MF_XIAOMI = "Xiaomi";

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any field added, removed or
     * reordered on one side must change on the other as well, or every later value shifts into the
     * wrong field.
     */
    public RegInfo(Parcel in) {
        appKey = in.readString();
        appName = in.readString();
        appId = in.readString();
        appPackageName = in.readString();
        broadcastAction = in.readString();
        deviceToken = in.readString();
        uniqueId = in.readString();
        maker = in.readString();
        aliasName = in.readString();
        mail= in.readString();
        phone= in.readString();
        nonParty = in.readInt();
    }


    /**
     * The Parcelable framework looks up this static field by name to rebuild instances on the
     * receiving side.
     */
    public static final Creator<RegInfo> CREATOR = new Creator<RegInfo>() {
        @Override
        public RegInfo createFromParcel(Parcel in) {
            return new RegInfo(in);
        }

        @Override
        public RegInfo[] newArray(int size) {
            return new RegInfo[size];
        }
    };

    public RegInfo(String appKey, String deviceToken, String uniqueId, String appPackageName) {
        this.appKey= appKey;
        this.deviceToken = deviceToken;
        this.uniqueId = uniqueId;
        this.appPackageName = appPackageName;
        this.timestamp = Calendar.getInstance().getTimeInMillis();
        // For example, a manufacturer value "Maker" with model "M1" gives "Maker:M1" if it matches
        // a listed constant, and "Maker-M1" otherwise. A ":" in maker therefore marks one of the
        // listed manufacturers.
        if(Build.MANUFACTURER.equalsIgnoreCase(MF_HUAWEI) || Build.MANUFACTURER.equalsIgnoreCase(MF_XIAOMI)){
            this.maker = Build.MANUFACTURER + ":" + Build.MODEL;
        }else{
            this.maker = Build.MANUFACTURER + "-" + Build.MODEL;
        }
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMaker() {
        return maker;
    }

    public void setMaker(String maker) {
        this.maker = maker;
    }

    /**
     * 厂商字段中不含":"时，在前面加上给定的默认品牌厂商
     * @param maker 默认品牌厂商前缀
     */
    public void setDefaultManuFacturer(String maker){
        // Prepends only when maker has no ":", so maker strings from the listed manufacturers stay
        // unchanged. With prefix "P:" and maker "Maker-M1" the result is "P:Maker-M1", and a
        // second call then does nothing. A null maker is left null.
        if(this.maker != null && this.maker.indexOf(":") < 0){
            this.maker = maker+this.maker;
        }
    }



    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getBroadcastAction() {
        return broadcastAction;
    }

    public void setBroadcastAction(String broadcastAction) {
        this.broadcastAction = broadcastAction;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getNonParty() {
        return nonParty;
    }

    public void setNonParty(int nonParty) {
        this.nonParty = nonParty;
    }

    /**
     * The write order must match the Parcel constructor's read order field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appKey);
        dest.writeString(appName);
        dest.writeString(appId);
        dest.writeString(appPackageName);
        dest.writeString(broadcastAction);
        dest.writeString(deviceToken);
        dest.writeString(uniqueId);
        dest.writeString(maker);
        dest.writeString(aliasName);
        dest.writeString(mail);
        dest.writeString(phone);
        dest.writeInt(nonParty);
    }


}
