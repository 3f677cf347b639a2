package cn.calmezo.order_register.util;

import android.content.Context;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.b_2;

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
				client.setLocOption(getDefaultOption());
			}
		}
	}
	
	public boolean addListener(b_2 byIdCardListener)
	{
		boolean addSuccess = false;
		if (byIdCardListener != null) 
		{
			client.b(byIdCardListener);
			addSuccess = true;
		}
		return addSuccess;
	}
	
	public void removeListener(b_2 byIdCardListener) 
	{
		if (byIdCardListener != null)
			client.c(byIdCardListener);
	}
	
	public boolean setOption(LocationClientOption option) 
	{
		boolean success = false;
		if (option != null) 
		{
			if (client.b())
				client.d();
			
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
					.a(LocationClientOption.LocationMode.Hight_Accuracy);
			defaultOption.a("bd09ll");
			defaultOption.a(3000);
			defaultOption.a(true);
			defaultOption.d(true);
			defaultOption.c(false);
			defaultOption.b(false);
			defaultOption.g(true);
			defaultOption.d(true);
			defaultOption.e(true);
			defaultOption.f(false);
		}
		return defaultOption;
	}

	public void start() {
		synchronized (lock) {
			if (client != null && !client.b()) {
				client.c();
			}
		}
	}

	public void stop() {
		synchronized (lock) {
			if (client != null && client.b()) {
				client.d();
			}
		}
	}
	
}
