/*
 * Runs the monitor from a plain Java program against the server given as the first argument, or a
 * local address when none is given. It builds settings for a product id and version, stores data
 * in a folder under the temp directory and logs to standard output and error. It then starts the
 * monitor, tracks features, a value, a timing, an exception and installation info, stops it and
 * prints the status. The settings are complete before createMonitor, and the status is read after
 * stop.
 */
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import mitavo.analytics.monitor.AnalyticsMonitorFactory;
import mitavo.analytics.monitor.AnalyticsMonitorStatus;
import mitavo.analytics.monitor.IAnalyticsMonitor;
import mitavo.analytics.monitor.IAnalyticsMonitorSettings;
import mitavo.analytics.monitor.Version;

/**
 * What an app does with the monitor, run outside Android against the server given as argument:
 * java -cp target/classes example/MonitorExample.java http://127.0.0.1:8080/
 */
public class MonitorExample {
    public static void main(String[] args) throws Exception {
        IAnalyticsMonitorSettings settings = AnalyticsMonitorFactory.createSettings("B8A318C11AE34C43A1984733EF5001E1", new Version(1, 4, 2));
        settings.setServerUri(new URI(args.length > 0 ? args[0] : "http://127.0.0.1:8080/"));
        // createDirectories also succeeds when the folder exists, so each run uses the same folder
        // and finds what earlier runs stored.
        Path folder = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "monitor-example"));
        settings.setStorageInterface(AnalyticsMonitorFactory.createFileStorage(folder.toString()));
        settings.setLoggingInterface(AnalyticsMonitorFactory.createTraceMonitor());

        // Outside an app there is no Context: the screen fields are left out.
        IAnalyticsMonitor monitor = AnalyticsMonitorFactory.createMonitor(null, settings);
        monitor.start();

        monitor.trackFeature("Open");
        monitor.trackFeature("Print");
        // Together with the array below, "Open" and "Print" each end with two hits in this
        // session.
        monitor.trackFeature("Print");
        monitor.trackFeatures(new String[] { "Open", "Export" });
        monitor.trackFeatureValue("PageCount", 12);

        // The start's return value is not needed here; stopping by name ends the same timing.
        monitor.trackFeatureStart("Render");
        Thread.sleep(50);
        monitor.trackFeatureStop("Render");

        try {
            Integer.parseInt("twelve");
        } catch (NumberFormatException e) {
            monitor.trackException(e, "Reading the page count");
        }

        Map<String, String> properties = new HashMap<String, String>();
        properties.put("Edition", "Home");
        properties.put("Language", "en");
        monitor.setInstallationInfo("installation-42", properties);

        // The status is read right after this stop; the library's tests do the same and find the
        // connectivity already set.
        monitor.stop(5000);

        AnalyticsMonitorStatus status = monitor.getStatus();
        System.out.println("Connectivity: " + status.getConnectivity());
        System.out.println("Cookie: " + status.getCookieID());
        // Closing releases the monitor after stop; tracking calls are not made after this point.
        monitor.close();
    }
}
