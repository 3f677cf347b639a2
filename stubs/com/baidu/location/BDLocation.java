/*
 * Stand-in for the Baidu location SDK (com.baidu.location, a device service): one location result
 * as LocationClient builds it from Android's LocationManager fix and Geocoder address.
 */
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

public class BDLocation {
    /** a fix with its address */
    public static final int TypeNetWorkLocation = 161;
    /** no fix, or no address for it */
    public static final int TypeServerError = 167;

    /**
     * Only 161 and 167 occur in this stub; the SDK also has other types, such as 61 for GPS.
     */
    int locType = TypeServerError;
    double latitude;
    double longitude;
    String province;
    String city;
    String district;
    String street;
    String streetNumber;
    List<Poi> poiList = new ArrayList<>();

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public List<Poi> getPoiList() {
        return poiList;
    }
}
