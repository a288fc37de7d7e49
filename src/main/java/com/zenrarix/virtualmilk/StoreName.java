package com.zenrarix.virtualmilk;

public class StoreName {
    public static final String getStoreName() {
        String storeName = "googleplay".equals("samsung") ? "Samsung Store" : "Google Play";
        return storeName;
    }
}
