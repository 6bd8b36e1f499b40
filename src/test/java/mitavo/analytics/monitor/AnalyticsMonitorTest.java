package mitavo.analytics.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

/**
 * One test for each use of the library, called as an app calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsMonitorTest {
    static final String PRODUCT_ID = "B8A318C11AE34C43A1984733EF5001E1";

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    final TestLog m_log = new TestLog();
    private final List<TestServer> m_servers = new ArrayList<TestServer>();
    private final List<IAnalyticsMonitor> m_monitors = new ArrayList<IAnalyticsMonitor>();

    @After
    public void TearDown() {
        for (IAnalyticsMonitor monitor : m_monitors) {
            monitor.close();
        }
        for (TestServer server : m_servers) {
            server.close();
        }
        Timing.reset();
    }

    TestServer Server() throws Exception {
        TestServer server = new TestServer();
        m_servers.add(server);
        return server;
    }

    IAnalyticsMonitorSettings Settings(URI server, File folder) throws Exception {
        IAnalyticsMonitorSettings settings = AnalyticsMonitorFactory.createSettings(PRODUCT_ID, new Version(1, 2, 3));
        settings.setServerUri(server);
        settings.setStorageInterface(AnalyticsMonitorFactory.createFileStorage(folder.getPath()));
        settings.setLoggingInterface(m_log);
        return settings;
    }

    IAnalyticsMonitor Monitor(IAnalyticsMonitorSettings settings) {
        IAnalyticsMonitor monitor = AnalyticsMonitorFactory.createMonitor(RuntimeEnvironment.getApplication(), settings);
        m_monitors.add(monitor);
        return monitor;
    }

    /**
     * A started monitor that sends to the server and stores in the test's folder. The start's
     * own send, which goes out on the timer, has been answered, so what the test tracks follows.
     */
    IAnalyticsMonitor Started(TestServer server) throws Exception {
        IAnalyticsMonitor monitor = Monitor(Settings(server.Uri(), m_folder.getRoot()));
        monitor.start();
        for (int i = 0; i < 100 && monitor.getStatus().getConnectivity() == ConnectivityStatus.Unknown; i++) {
            Thread.sleep(50);
        }
        return monitor;
    }

    @Test
    public void SettingsTakeTheProductIdAndServerAddress() throws Exception {
        IAnalyticsMonitorSettings plain = AnalyticsMonitorFactory.createSettings(PRODUCT_ID, new Version(1, 0));
        IAnalyticsMonitorSettings dashed = AnalyticsMonitorFactory.createSettings("b8a318c1-1ae3-4c43-a198-4733ef5001e1", null);
        assertEquals(plain.getProductId(), dashed.getProductId());
        assertEquals(URI.create("http://b8a318c11ae34c43a1984733ef5001e1.monitor-mitavo.com/"), plain.getServerUri());

        plain.setUseSsl(true);
        assertEquals("https", plain.getServerUri().getScheme());
        plain.setServerUri(URI.create("http://127.0.0.1:1234/"));
        assertEquals(URI.create("http://127.0.0.1:1234/"), plain.getServerUri());

        try {
            AnalyticsMonitorFactory.createSettings("not-a-product-id", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void CreateMonitorSendsTheScreenOfTheContext() throws Exception {
        TestServer server = Server();
        Started(server).stop(5000);

        Element osInfo = server.Message(0).GetElement("/Monitor/OSInfo");
        assertEquals("320x470", osInfo.getAttribute("screenRes"));
        assertEquals("160", osInfo.getAttribute("dpi"));

        // These keep the default server address, so they are not started.
        assertNotNull(AnalyticsMonitorFactory.createMonitor(RuntimeEnvironment.getApplication(), PRODUCT_ID, new Version(1, 0)));
        assertNotNull(AnalyticsMonitorFactory.create(RuntimeEnvironment.getApplication(), PRODUCT_ID, new Version(1, 0)));
        assertNotNull(AnalyticsMonitorFactory.create(RuntimeEnvironment.getApplication(),
                AnalyticsMonitorFactory.createSettings(PRODUCT_ID, null)));
    }

    @Test
    public void StatusFollowsStartStopAndTheServer() throws Exception {
        TestServer server = Server();
        server.Reply = "<Response status=\"success\" ver=\"4\"><Cookie>cookie-7</Cookie></Response>";
        IAnalyticsMonitor monitor = Monitor(Settings(server.Uri(), m_folder.getRoot()));
        AnalyticsMonitorStatus status = monitor.getStatus();

        monitor.stop();
        assertTrue(m_log.Contains("IAnalyticsMonitor.stop is ignored"));
        assertFalse(status.getIsStarted());
        assertEquals(0, status.getRunTime());
        assertEquals(ConnectivityStatus.Unknown, status.getConnectivity());

        monitor.start();
        assertTrue(status.getIsStarted());
        Thread.sleep(20);
        assertTrue(status.getRunTime() > 0);
        monitor.stop(5000);

        assertFalse(status.getIsStarted());
        assertEquals(ConnectivityStatus.Connected, status.getConnectivity());
        assertEquals("cookie-7", status.getCookieID());
        assertEquals(1000, status.getCapabilities().getMaxLengthOfFeatureName());

        monitor.start();
        monitor.stop();
        monitor.close();
        assertFalse(status.getIsStarted());
    }

    @Test
    public void FeaturesArriveWithTheirHits() throws Exception {
        TestServer server = Server();
        IAnalyticsMonitor monitor = Started(server);
        monitor.trackFeature("Open");
        monitor.trackFeatures(new String[] { "Open", "Print" });
        monitor.stop(5000);

        assertEquals("2", server.Find("//Feature[@name='Open']").getAttribute("sessionHit"));
        assertEquals("1", server.Find("//Feature[@name='Print']").getAttribute("sessionHit"));
    }

    @Test
    public void FeatureValueArrives() throws Exception {
        TestServer server = Server();
        IAnalyticsMonitor monitor = Started(server);
        monitor.trackFeatureValue("PageCount", 12);
        monitor.stop(5000);

        assertTrue(server.Find("//FeatureValue[@name='PageCount']").getAttribute("values").matches("0:\\d+:12;"));
    }

    @Test
    public void TimingsArriveUnlessCancelled() throws Exception {
        TestServer server = Server();
        IAnalyticsMonitor monitor = Started(server);
        monitor.trackFeatureStart("Render");
        Thread.sleep(30);
        assertTrue(monitor.trackFeatureStop("Render") >= 30);

        monitor.trackFeatureStart("Upload");
        monitor.trackFeatureCancel("Upload");
        assertEquals(0, monitor.trackFeatureStop("Upload"));

        TimingScope completed = monitor.trackFeatureStart("Save");
        Thread.sleep(10);
        completed.Complete();
        TimingScope cancelled = monitor.trackFeatureStart("Load");
        Thread.sleep(10);
        cancelled.Cancel();
        monitor.stop(5000);

        assertTrue(server.Find("//FeatureValue[@name='Render']").getAttribute("values").startsWith("1:"));
        assertNotNull(server.Find("//FeatureValue[@name='Save']"));
        assertNull(server.Find("//FeatureValue[@name='Upload']"));
        assertNull(server.Find("//FeatureValue[@name='Load']"));
    }

    @Test
    public void ExceptionsArriveWithContextStackAndCause() throws Exception {
        TestServer server = Server();
        IAnalyticsMonitor monitor = Started(server);
        monitor.trackException(new IllegalStateException("plain"));
        monitor.trackException(new RuntimeException("outer", new IOException("inner")), "Saving");
        monitor.trackException(new IllegalArgumentException("formatted"), "Page %s of %s", 3, 7);
        monitor.trackExceptionRawMessage("NativeCrash", "segfault", "at native_render", "Rendering");
        monitor.stop(5000);

        Element outer = server.Find("//Exception[@message='outer']");
        assertEquals("java.lang.RuntimeException", outer.getAttribute("type"));
        assertEquals("Saving", outer.getAttribute("info"));
        assertTrue(XmlUtil.ReadElementText(outer).contains("ExceptionsArriveWithContextStackAndCause"));
        Element inner = server.Message(server.Count() - 1).GetElement("Exception", outer);
        assertEquals("java.io.IOException", inner.getAttribute("type"));
        assertEquals("inner", inner.getAttribute("message"));

        assertNotNull(server.Find("//Exception[@message='plain']"));
        assertEquals("Page 3 of 7", server.Find("//Exception[@message='formatted']").getAttribute("info"));
        Element raw = server.Find("//Exception[@type='NativeCrash']");
        assertEquals("segfault", raw.getAttribute("message"));
        assertEquals("Rendering", raw.getAttribute("info"));
        assertEquals("at native_render", XmlUtil.ReadElementText(raw));
    }

    @Test
    public void InstallationInfoArrivesWithItsProperties() throws Exception {
        TestServer server = Server();
        IAnalyticsMonitor monitor = Started(server);
        monitor.setInstallationInfo("first-install");
        monitor.trackFeature("Open");
        monitor.stop(5000);
        assertNotNull(server.Find("//Session[@installation='first-install']"));

        monitor.start();
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("Edition", "Home");
        monitor.setInstallationInfo("second-install", properties);
        monitor.stop(5000);
        assertEquals("second-install", server.Find("//Session[ISP]").getAttribute("installation"));
        assertEquals("Home", server.Find("//ISP[@key='Edition']").getAttribute("value"));
    }

    @Test
    public void ForceSyncSendsAtOnceButNotTwiceInARow() throws Exception {
        TestServer server = Server();
        IAnalyticsMonitor monitor = Started(server);
        monitor.trackFeature("Open");
        monitor.forceSync();
        assertNotNull(server.Await("/Monitor[@forced='1']"));
        int sent = server.Count();

        monitor.trackFeature("Print");
        monitor.forceSync();
        assertTrue(m_log.Contains("Cannot force a sync at this time"));
        Thread.sleep(300);
        assertEquals(sent, server.Count());
    }

    @Test
    public void StoredSessionsAndPolicyOutliveTheMonitor() throws Exception {
        TestServer down = Server();
        URI downUri = down.Uri();
        down.close();
        IAnalyticsMonitor offline = Monitor(Settings(downUri, m_folder.getRoot()));
        offline.start();
        offline.trackFeature("Offline");
        offline.stop(5000);
        assertEquals(ConnectivityStatus.Disconnected, offline.getStatus().getConnectivity());
        offline.close();

        TestServer server = Server();
        server.Reply = "<Response status=\"success\" ver=\"4\"><Cookie>kept</Cookie></Response>";
        IAnalyticsMonitor online = Started(server);
        online.stop(5000);
        online.close();
        assertEquals("1", server.Find("//Feature[@name='Offline']").getAttribute("sessionHit"));

        IAnalyticsMonitor later = Started(server);
        assertEquals("kept", later.getStatus().getCookieID());
        later.stop(5000);
        assertEquals("kept", server.Message(server.Count() - 1).GetElement("/Monitor/Cookie").getTextContent());

        try {
            AnalyticsMonitorFactory.createFileStorage(m_folder.newFile().getPath());
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void LogsReachTheTraceAndTheListeners() throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ByteArrayOutputStream printedErrors = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true));
            System.setErr(new PrintStream(printedErrors, true));
            ILogAnalyticsMonitor trace = AnalyticsMonitorFactory.createTraceMonitor();
            trace.logMessage("a message");
            trace.logError("an error");
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertEquals("a message" + System.lineSeparator(), printed.toString());
        assertEquals("an error" + System.lineSeparator(), printedErrors.toString());

        final List<String> heard = new ArrayList<String>();
        ILogAnalyticsMonitorListener listener = new ILogAnalyticsMonitorListener() {
            @Override
            public void error(LogAnalyticsMonitorEventArgs args) {
                heard.add("error: " + args.getMessage());
            }

            @Override
            public void message(LogAnalyticsMonitorEventArgs args) {
                heard.add("message: " + args.getMessage());
            }
        };
        VoidLog.addLogAnalyticsMonitorListener(listener);
        try {
            IAnalyticsMonitor monitor = AnalyticsMonitorFactory.createMonitor(null, AnalyticsMonitorFactory.createSettings(PRODUCT_ID, null));
            m_monitors.add(monitor);
            monitor.trackFeature("Open");
            monitor.setInstallationInfo(null);
        } finally {
            VoidLog.removeLogAnalyticsMonitorListener(listener);
        }
        assertTrue(heard.contains("message: IAnalyticsMonitor.trackFeature is ignored: IAnalyticsMonitor has not yet been started"));
        assertTrue(heard.contains("error: IAnalyticsMonitor.setInstallationInfo failed: argument installationId may not be null"));
    }

    @Test
    public void ArgumentsAreRefusedOrCutToTheLimits() throws Exception {
        TestServer server = Server();
        IAnalyticsMonitor monitor = Started(server);
        monitor.trackFeature("");
        monitor.trackFeature("x".repeat(1001));
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("k".repeat(60), "value");
        monitor.setInstallationInfo("i".repeat(60), properties);
        monitor.trackException(new RuntimeException("long context"), "c".repeat(1100));
        monitor.trackException(new RuntimeException("bad format"), "%d", "text");
        monitor.stop(5000);

        assertNull(server.Find("//Feature"));
        assertTrue(m_log.Contains("is too long; length is 1001 and limit is 1000 chars"));
        assertEquals("i".repeat(50), server.Find("//Session[@installation]").getAttribute("installation"));
        assertEquals("value", server.Find("//ISP[@key='" + "k".repeat(50) + "']").getAttribute("value"));
        assertEquals("c".repeat(1000), server.Find("//Exception[@message='long context']").getAttribute("info"));
        assertTrue(m_log.Contains("format \"%d\" was invalid"));
        assertNotNull(server.Find("//Exception[@message='bad format']"));
    }

    @Test
    public void MarkupAndControlCharactersKeepTheMessageWellFormed() throws Exception {
        TestServer server = Server();
        IAnalyticsMonitor monitor = Started(server);
        String text = "a&b<c>\"d'e\u0001f\ng";
        monitor.trackFeature(text);
        monitor.trackException(new RuntimeException(text));
        monitor.stop(5000);

        String expected = "a&b<c>\"d'ef\ng";
        assertEquals(expected, server.Find("//Feature").getAttribute("name"));
        assertEquals(expected, server.Find("//Exception").getAttribute("message"));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void FacadeReachesTheOneMonitorItCreates() throws Exception {
        AnalyticsMonitorFacade.trackFeature("Ignored");
        assertNull(AnalyticsMonitorFacade.getStatus());
        assertEquals(0, AnalyticsMonitorFacade.trackFeatureStop("Ignored"));

        TestServer server = Server();
        AnalyticsMonitorFacade.create(RuntimeEnvironment.getApplication(), Settings(server.Uri(), m_folder.getRoot()));
        try {
            AnalyticsMonitorFacade.create(RuntimeEnvironment.getApplication(), Settings(server.Uri(), m_folder.getRoot()));
            fail();
        } catch (IllegalStateException expected) {
        }
        AnalyticsMonitorFacade.start();
        AnalyticsMonitorFacade.trackFeature("ThroughFacade");
        AnalyticsMonitorFacade.stop(5000);
        AnalyticsMonitorFacade.close();

        assertNotNull(server.Find("//Feature[@name='ThroughFacade']"));
        assertFalse(AnalyticsMonitorFacade.getStatus().getIsStarted());
    }

    @Test
    public void FlowsAndLicensesArrive() throws Exception {
        TestServer server = Server();
        AnalyticsMonitor monitor = (AnalyticsMonitor) Started(server);
        monitor.trackFlow("Checkout", "Cart");
        monitor.trackFlow("Checkout", "Payment");
        monitor.trackFlowGoal("Checkout", "Paid");
        monitor.resetFlow("Checkout");
        monitor.trackFlow("Checkout", "Cart");
        monitor.setLicenseInfo(new LicenseInfo[] { new LicenseInfo("LIC-1", "Trial") });
        monitor.stop(5000);

        Element flow = server.Find("//Flow[@name='Checkout']");
        XmlReader message = server.Message(server.Count() - 1);
        String cart = message.GetElement("Wp[@name='Cart']", flow).getAttribute("id");
        String payment = message.GetElement("Wp[@name='Payment']", flow).getAttribute("id");
        assertEquals("1", message.GetElement("T[@from='" + cart + "' and @to='" + payment + "']", flow).getAttribute("count"));
        // The start waypoint leads to Cart twice: at the start and after the reset.
        String start = message.GetElement("Wp[@name='']", flow).getAttribute("id");
        assertEquals("2", message.GetElement("T[@from='" + start + "' and @to='" + cart + "']", flow).getAttribute("count"));
        assertTrue(message.GetElement("G[@name='Paid']", flow).getAttribute("order").startsWith(payment + ":"));

        Element license = server.Find("//LicInfo");
        assertEquals("LIC-1", license.getAttribute("licenseid"));
        assertEquals("Trial", license.getAttribute("type"));
    }
}
