/*
 * Stand-in for the Baidu location SDK (com.baidu.location, a device service), answering from
 * Android's own LocationManager and Geocoder. start() takes the newest last known fix of the
 * providers the mode names (GPS and/or network), looks its address up with the Geocoder and calls
 * each registered listener with a BDLocation: type 161 with province, city, district, street,
 * street number, longitude, latitude and a place list (the address's feature name); type 167 when
 * there is no fix or no address. With no last known fix it also asks the first enabled provider
 * for a single update, answered the same way while the client is still started. The scan span is
 * kept but not repeated on; results are delivered later on the main thread, as the SDK does.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private Context context;
    private LocationClientOption option = new LocationClientOption();
    private List<BDLocationListener> listeners = new ArrayList<>();
    private boolean started;

    private LocationListener updateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (started) {
                deliver(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        String requestProvider = null;
        for (String provider : providers()) {
            try {
                if (!manager.isProviderEnabled(provider)) {
                    continue;
                }
                if (requestProvider == null) {
                    requestProvider = provider;
                }
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            } catch (SecurityException e) {
                // no location permission: this provider gives nothing
            }
        }
        // the SDK answers later, not inside start(): the caller may not be ready yet
        final Location fix = best;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (started) {
                    deliver(fix);
                }
            }
        });
        if (best == null && requestProvider != null && started) {
            try {
                manager.requestSingleUpdate(requestProvider, updateListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                // no location permission: no update will come
            }
        }
    }

    public void stop() {
        started = false;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(updateListener);
    }

    private String[] providers() {
        switch (option.locationMode) {
            case Device_Sensors:
                return new String[]{LocationManager.GPS_PROVIDER};
            case Battery_Saving:
                return new String[]{LocationManager.NETWORK_PROVIDER};
            default:
                return new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        }
    }

    private void deliver(Location fix) {
        BDLocation result = new BDLocation();
        if (fix != null) {
            result.latitude = fix.getLatitude();
            result.longitude = fix.getLongitude();
            if (!option.needAddress) {
                // A fix from the GPS provider is typed 161 here too, where the SDK gives
                // TypeGpsLocation, 61.
                result.locType = BDLocation.TypeNetWorkLocation;
            } else {
                Address address = geocode(fix);
                if (address != null) {
                    result.province = address.getAdminArea();
                    result.city = address.getLocality();
                    result.district = address.getSubLocality();
                    result.street = address.getThoroughfare();
                    result.streetNumber = address.getSubThoroughfare();
                    if (option.needPoiList && address.getFeatureName() != null) {
                        result.poiList.add(new Poi(address.getFeatureName()));
                    }
                    result.locType = BDLocation.TypeNetWorkLocation;
                }
            }
        }
        for (BDLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(result);
        }
    }

    private Address geocode(Location fix) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context, Locale.CHINA)
                    .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            return null;
        }
    }
}
