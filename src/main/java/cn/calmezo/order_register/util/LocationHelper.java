/*
 * Wraps one location client per instance, configured at construction with a lazily built default
 * option. That option sets high-accuracy mode, bd09ll coordinates, a 3000 ms scan span, and
 * address, description and POI details. Callers register listeners and then call start().
 * setOption stops a running client and installs the new option, so start() must be called again to
 * resume.
 */
package cn.calmezo.order_register.util;

import android.content.Context;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.BDLocationListener;

public class LocationHelper
{
	private LocationClient client = null;
	private LocationClientOption option, defaultOption;
	private Object lock = new Object();
	
	public LocationHelper(Context context) 
	{
		synchronized (lock) 
		{
			if (client == null) 
			{
				client = new LocationClient(context);
				// getOption() still returns null at this point, because the default is kept only
				// in defaultOption.
				client.setLocOption(getDefaultOption());
			}
		}
	}
	
	public boolean addListener(BDLocationListener listener)
	{
		boolean addSuccess = false;
		// A null listener is rejected with false and nothing is registered.
		if (listener != null) 
		{
			client.registerLocationListener(listener);
			addSuccess = true;
		}
		return addSuccess;
	}
	
	public void removeListener(BDLocationListener listener) 
	{
		if (listener != null)
			client.unRegisterLocationListener(listener);
	}
	
	public boolean setOption(LocationClientOption option) 
	{
		boolean success = false;
		if (option != null) 
		{
			// A running client is stopped before the option is replaced, and it is not restarted
			// here.
			if (client.isStarted())
				client.stop();
			
			this.option = option;
			client.setLocOption(option);
			success = true;
		}
		return success;
	}
	
	public LocationClientOption getOption() {
		return option;
	}
	
	public LocationClientOption getDefaultOption() {
		if (defaultOption == null) {
			defaultOption = new LocationClientOption();
			defaultOption
					.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			defaultOption.setCoorType("bd09ll");
			// Sets a scan span of 3000 ms between periodic fixes.
			defaultOption.setScanSpan(3000);
			defaultOption.setIsNeedAddress(true);
			defaultOption.setIsNeedLocationDescribe(true);
			defaultOption.setNeedDeviceDirect(false);
			defaultOption.setLocationNotify(false);
			defaultOption.setIgnoreKillProcess(true);
			defaultOption.setIsNeedLocationDescribe(true);
			defaultOption.setIsNeedLocationPoiList(true);
			defaultOption.SetIgnoreCacheException(false);
		}
		return defaultOption;
	}

	public void start() {
		synchronized (lock) {
			// start and stop check isStarted under the lock, so repeated calls do nothing extra.
			if (client != null && !client.isStarted()) {
				client.start();
			}
		}
	}

	public void stop() {
		synchronized (lock) {
			if (client != null && client.isStarted()) {
				client.stop();
			}
		}
	}
	
}
