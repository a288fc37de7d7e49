/*
 * Returns the store's display name, which here is always "Google Play".
 */
package com.zenrarix.virtualmilk;

public class StoreName {
    public static final String getStoreName() {
        return "googleplay".equals("samsung") ? "Samsung Store" : "Google Play";
    }
}
