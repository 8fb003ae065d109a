/* Stand-in for the Baidu Location SDK: the settings of a LocationClient. */
package com.baidu.location;

public class LocationClientOption {

    public static final int NetWorkFirst = 2;

    boolean openGps;
    String coorType = "gcj02";
    int scanSpan;
    boolean needAddress;
    String addrType;
    int priority;
    String prodName;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /**
     * Recorded only: fixes are given in the coordinates of the location setting.
     */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /**
     * Milliseconds between fixes; below 1000 the client gives one fix per start.
     */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    /**
     * "all" asks for the address, as setIsNeedAddress(true) does.
     */
    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    boolean wantsAddress() {
        return needAddress || "all".equals(addrType);
    }
}
