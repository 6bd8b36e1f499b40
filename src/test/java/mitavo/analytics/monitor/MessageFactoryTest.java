/*
 * Builds statistics messages under a 1 KB payload limit and checks the order in which content is
 * dropped to fit. Whole sessions other than the current one go first, then half of the current
 * session's exceptions and feature values, then everything inside it, and finally the whole
 * message. AddSession fills the shared Statistics. Build then turns it into a payload and parses
 * that back as XML for XPath counts.
 */
package mitavo.analytics.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.UUID;

import org.junit.Test;

/**
 * A message that passes MaxDataPayloadSizeKB is cut step by step until it fits.
 */
public class MessageFactoryTest {
    private final MonitorPolicy m_policy = new MonitorPolicy();
    private final MessageFactory m_factory = new MessageFactory(UUID.randomUUID(), new TestLog(), new OSInfoObject());
    private final Statistics m_stats = new Statistics();

    /**
     * Marking OS info as already sent keeps that element from taking room in the size tests.
     */
    public MessageFactoryTest() {
        m_policy.SettingsRestrictions.MaxDataPayloadSizeKB.SetValue(1);
        m_policy.RuntimeStatus.HasSentOSInfo = true;
    }

    /**
     * Each exception is paired with a feature value whose third argument is its index, so the
     * trimmed values attribute shows which entries survived.
     */
    private Session AddSession(int features, int exceptions, int messageLength) {
        Session session = new Session(UUID.randomUUID(), new InstallationSettings(), new Version(1, 0));
        for (int i = 0; i < features; i++) {
            session.Features.put("Feature number " + i, new Feature(1));
        }
        for (int i = 0; i < exceptions; i++) {
            session.Exceptions.add(new ExceptionEntry(TimeSpan.Zero, "", "E", "m".repeat(messageLength), "", null));
            session.FeatureValues.add(new FeatureValue("Size", 0, i, TimeSpan.Zero));
        }
        m_stats.Sessions.add(session);
        return session;
    }

    private XmlReader Build() throws Exception {
        MessagePayload payload = m_factory.BuildStatisticsMessage(new MessageContext(new StatisticsData(m_stats, false), m_policy));
        // A null payload means nothing fit, and it passes through as a null reader.
        return payload == null ? null : new XmlReader(new ByteArrayInputStream(payload.Data));
    }

    private static int Count(XmlReader message, String xpath) throws Exception {
        return message.GetNodeSet(xpath).getLength();
    }

    @Test
    public void OtherSessionsGoFirst() throws Exception {
        AddSession(40, 0, 0);
        m_stats.CurrentSession = AddSession(2, 2, 10);

        XmlReader message = Build();
        assertEquals(1, Count(message, "//Session"));
        assertEquals(2, Count(message, "//Session/Feature"));
        assertEquals(2, Count(message, "//Session/Exception"));
    }

    @Test
    public void ThenHalfOfTheCurrentSessionsExceptionsAndValues() throws Exception {
        m_stats.CurrentSession = AddSession(1, 8, 50);

        XmlReader message = Build();
        // Eight exceptions of 50 characters are cut to the first four, and the values attribute
        // keeps the four matching feature values.
        assertEquals(4, Count(message, "//Session/Exception"));
        assertEquals("0:0:0;0:0:1;0:0:2;0:0:3;", message.GetElement("//FeatureValue").getAttribute("values"));
        assertEquals(1, Count(message, "//Session/Feature"));
    }

    @Test
    public void ThenAllOfThemOrNothing() throws Exception {
        Session current = AddSession(30, 8, 300);
        m_stats.CurrentSession = current;

        XmlReader message = Build();
        assertNotNull(message.GetElement("//Session"));
        // The current session's element stays but has no children. Once its installation ID alone
        // is 2000 characters, it cannot fit and Build yields null.
        assertEquals(0, Count(message, "//Session/*"));

        current.InstallationSettings.InstallationID = "i".repeat(2000);
        assertNull(Build());
    }

    @Test
    public void OSInfoGoesOnlyUntilAMessageHasBeenSent() throws Exception {
        m_policy.RuntimeStatus.HasSentOSInfo = false;
        assertNotNull(Build().GetElement("/Monitor/OSInfo"));
        m_policy.RuntimeStatus.HasSentOSInfo = true;
        assertNull(Build().GetElement("/Monitor/OSInfo"));
    }
}
