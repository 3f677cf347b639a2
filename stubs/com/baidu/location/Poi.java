/*
 * Stand-in for the Baidu location SDK (com.baidu.location, a device service): a place of interest
 * near the location; LocationClient fills its name from the geocoded address's feature name.
 */
package com.baidu.location;

public class Poi {
    private String name;

    public Poi(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
