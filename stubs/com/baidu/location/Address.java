// Stand-in for the Baidu Location SDK's Address (the structured address of a BDLocation).
package com.baidu.location;

public class Address {
    public final String address;

    Address(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return address;
    }
}
