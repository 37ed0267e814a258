/*
 * Parts of a reverse-geocoded address, each null unless set.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 反地理编码的地址组成部分，序列化后回传给页面
 */
public class AddressComponent {
    public String country;
    public String province;
    public String city;
    public String district;
    public String street;
}
