/*
 * Stand-in for the Baidu location SDK (com.baidu.location, a device service): the callback that
 * receives each location result from LocationClient.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
