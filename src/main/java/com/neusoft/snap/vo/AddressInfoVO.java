package com.neusoft.snap.vo;

/**
 * A place sent in a location message: its name and street address.
 */
public class AddressInfoVO {
    private String name;
    private String address;

    public AddressInfoVO(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
