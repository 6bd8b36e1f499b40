/*
 * Plain field holder for the device description that GetOSInfo fills. Unset strings stay null and
 * numbers stay zero.
 */
package mitavo.analytics.monitor;

class OSInfoObject
{
	String JVMVendor;

	String JVMVersion;

	String JavaVendor;

	String JavaVersion;

	String OSVersion;

	String Platform;
	
	String Model;
	
	String Manufacturer;
	
	String KernelVersion;

	String Architecture;

	long TotalMemory;

	int NumberOfScreens;

	int ScreenResWidth;

	int ScreenResHeight;

	String Language;

	String Country;

	int DPI;

	int NumberOfProcessors;
}
