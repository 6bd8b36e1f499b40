/*
 * Gathers a device and runtime description into a fresh OSInfoObject, and GetOSInfo runs each
 * collector in turn. The collectors fill their own fields from system properties, the Android
 * Build constants, the Runtime and the window manager. Each collector that reads data catches and
 * logs its own failures. A failing source therefore leaves its fields at their defaults while the
 * later sources still fill theirs.
 */
package mitavo.analytics.monitor;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

class OSInfo
{
		
	private static void GetArchitecture(OSInfoObject osinfo, ILogAnalyticsMonitor log)
	{
		try
		{
			osinfo.Architecture = getPropertySafe("os.arch");
		}
		catch (Throwable e)
		{
			log.logError("Unable to retreive OS architecture");
		}
	}
	
	private static void GetCultureInformation(OSInfoObject osinfo, ILogAnalyticsMonitor log)
	{
		// User Country/Language
		try
		{
			osinfo.Language = getPropertySafe("user.language");
			osinfo.Country = getPropertySafe("user.country");
		}
		catch (Throwable e)
		{
			log.logError("Unable to retreive culture information");
		}
	}
		
	private static void GetDeviceModelManufacturerAndKernel(OSInfoObject osinfo, ILogAnalyticsMonitor log)
	{
		try
		{
			osinfo.Model = Build.MODEL;
			osinfo.Manufacturer = Build.MANUFACTURER;
			
			String kernelVersion = getPropertySafe("os.version");
			
			
			// Keeps only the part before the first hyphen, so "3.4.0-g1a2b" becomes "3.4.0". A
			// hyphen at index 0 leaves the string whole.
			if (kernelVersion != null && kernelVersion.length() > 0 && kernelVersion.indexOf("-") > 0){
				kernelVersion = kernelVersion.substring(0,kernelVersion.indexOf("-"));
			}
			
			osinfo.KernelVersion = kernelVersion;
		}
		catch (Throwable e)
		{
			log.logError("Unable to retreive device information");
		}
	}
	
	private static void GetJavaInformation(OSInfoObject osinfo,
			ILogAnalyticsMonitor log)
	{
	}
	/**
	 * getPropertySafe(key) - utility safe getProperty, returning "" if the value does not exist
	 *
	 * @param key string
	 *
	 * @return string value
	 */
	private static String getPropertySafe(String key){
		// Starts as empty, so a missing property, or a lookup that throws such as a
		// SecurityException, gives "" rather than null.
		String ret = "";
		try{
			String tmp = System.getProperty(key);
			if (tmp != null){
				ret = tmp;
			}
		}catch(Exception e){
			// ignore - something went wrong, just return default ""
		}
		return ret;
	}

	static OSInfoObject GetOSInfo(ILogAnalyticsMonitor log, Context context)
	{
		OSInfoObject osinfo = new OSInfoObject();
		
		try
		{
			GetArchitecture(osinfo, log);
			
			GetPhysicalMemoryAndProcessors(osinfo, log);
		
			GetCultureInformation(osinfo, log);
			
			GetScreenInformation(osinfo, log, context);
	
			GetOSInformation(osinfo, log);
			
			GetJavaInformation(osinfo, log);
	
			GetDeviceModelManufacturerAndKernel(osinfo, log);
		}
		catch (Throwable e)
		{
			// Reached only by throwables that the collectors let through; osinfo is still returned
			// with whatever was filled so far.
			log.logError("Failed to obtain environment information. Error message is: " + e.getLocalizedMessage());
		}
	
		return osinfo;
	}

	private static void GetOSInformation(OSInfoObject osinfo,
			ILogAnalyticsMonitor log)
	{
	}

	private static void GetPhysicalMemoryAndProcessors(OSInfoObject osinfo,
			ILogAnalyticsMonitor log)
	{
		try
		{
			osinfo.NumberOfProcessors = Runtime.getRuntime().availableProcessors(); 
			// maxMemory is the JVM heap ceiling for this process, not the device's physical
			// memory.
			osinfo.TotalMemory = Runtime.getRuntime().maxMemory();
		}
		catch (Throwable e)
		{
			log.logError("Unable to retreive memory and processor information");
		}
	}

	
	private static void GetScreenInformation(OSInfoObject osinfo, ILogAnalyticsMonitor log, Context context)
	{
		try{
			// In order to get screen information on android we need a context.
			DisplayMetrics display = new DisplayMetrics();
			// Needs a non-null Context. A null one throws here and is caught below, leaving the
			// screen fields at zero.
			WindowManager wManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE); 
			Display d = wManager.getDefaultDisplay(); 
			d.getMetrics(display);
			// Only the default display is read, so the count is fixed at one.
			osinfo.NumberOfScreens = 1;
			osinfo.ScreenResWidth = display.widthPixels;
			osinfo.ScreenResHeight = display.heightPixels;
			osinfo.DPI = display.densityDpi;
		}
		catch (Throwable e)
		{
			log.logError("Unable to retreive screen information");
		}
	
	}
}
