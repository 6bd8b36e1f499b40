/*
 * Feeds server replies to a MessageReceiver that expects protocol version 4. It checks the
 * SendMessageResult and what each reply changes in the shared MonitorPolicy. A callback registered
 * on the policy counts change notifications, showing that bad replies raise none and that several
 * changes in one reply raise a single one. Restrictions and settings changes carry ids and apply
 * only when they are newer than the version already held.
 */
package mitavo.analytics.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.junit.Test;

/**
 * The server's replies and what each does to the policy.
 */
public class MessageReceiverTest {
    private final MonitorPolicy m_policy = new MonitorPolicy();
    private final MessageReceiver m_receiver = new MessageReceiver(4, new TestLog(), m_policy);
    /**
     * Number of policy change callbacks; JUnit creates a new instance for each test, so it starts
     * at zero every time.
     */
    private int m_changes;

    public MessageReceiverTest() {
        m_policy.RegisterChangedCallback(new ICallback<MonitorPolicy>() {
            @Override
            public void Callback(MonitorPolicy param) {
                m_changes++;
            }
        });
    }

    private SendMessageResult Parse(String reply) {
        return m_receiver.ParseResponse(new MessageResponse(reply));
    }

    @Test
    public void StatusVersionAndShapeDecideTheResult() {
        assertEquals(SendResult.Success, Parse("<Response status=\"success\" ver=\"4\"/>").Result);
        // A reply without ver is still accepted, while a ver other than 4 fails.
        assertEquals(SendResult.Success, Parse("<Response status=\"success\"/>").Result);

        SendMessageResult failure = Parse("<Response status=\"failure\" ver=\"4\" message=\"Unknown product\"/>");
        assertEquals(SendResult.Failure, failure.Result);
        assertEquals("Unknown product", failure.Message);

        SendMessageResult wrongVersion = Parse("<Response status=\"success\" ver=\"3\"/>");
        assertEquals(SendResult.Failure, wrongVersion.Result);
        assertTrue(wrongVersion.Message.contains("expected 4 but got 3"));

        // The root element must be Response, and text that is not XML also ends in Failure rather
        // than an exception.
        assertEquals("Missing root node", Parse("<Other status=\"success\"/>").Message);
        assertEquals(SendResult.Failure, Parse("not xml at all").Result);
        assertEquals(0, m_changes);
    }

    @Test
    public void RedirectBlockingAndCookieChangeThePolicy() {
        // Redirect, blocking and cookie arrive in one reply, and the redirect asks for the message
        // to be resent.
        SendMessageResult result = Parse("<Response status=\"success\" ver=\"4\">"
                + "<Redirecting uri=\"http://127.0.0.1:9/other/\"/><Blocking inMinutes=\"5\"/>"
                + "<Cookie>c-1</Cookie></Response>");

        assertEquals(SendResult.Success, result.Result);
        assertTrue(result.ShouldResend);
        assertEquals(URI.create("http://127.0.0.1:9/other/"), m_policy.Info.AlternativeUri);
        assertTrue(m_policy.TransmissionBlocking.IsBlocking(Timing.Uptime()));
        assertEquals("c-1", m_policy.Info.Cookie);
        // All three changes together raise one callback.
        assertEquals(1, m_changes);
    }

    @Test
    public void OnlyANewerRestrictionBlocksDataTypes() {
        Parse("<Response status=\"success\"><Restriction id=\"3\" Exception=\"10\" ExceptionType=\"1\"/></Response>");
        assertEquals(3, m_policy.DataTypeRestrictions.RestrictionVersion);
        assertTrue(m_policy.DataTypeRestrictions.Exceptions.IsBlocking(Timing.Uptime()));
        assertFalse(m_policy.DataTypeRestrictions.Sessions.IsBlocking(Timing.Uptime()));

        // Id 2 is older than the held version 3, so this session restriction is ignored.
        Parse("<Response status=\"success\"><Restriction id=\"2\" Session=\"10\" SessionType=\"1\"/></Response>");
        assertEquals(3, m_policy.DataTypeRestrictions.RestrictionVersion);
        assertFalse(m_policy.DataTypeRestrictions.Sessions.IsBlocking(Timing.Uptime()));
        assertEquals(1, m_changes);
    }

    @Test
    public void NewerSettingsChangesApply() {
        SettingsRestrictions settings = m_policy.SettingsRestrictions;
        settings.MaxSessions.SetValue(3);
        Parse("<Response status=\"success\">"
                + "<SettingsChange id=\"1\" name=\"MaxFeatureIdSize\" value=\"20\"/>"
                + "<SettingsChange id=\"2\" name=\"AutoSendInterval\" value=\"5\"/>"
                + "<SettingsChange id=\"3\" name=\"RetrySendInterval\" value=\"2\"/>"
                + "<SettingsChange id=\"4\" name=\"MaxSessions\" value=\"#reset#\"/>"
                + "</Response>");
        // The intervals are given in minutes and stored in milliseconds, so 5 becomes 300000 and 2
        // becomes 120000. #reset# puts MaxSessions back from 3 to its default of 10, and the
        // version becomes the highest id, 4.
        assertEquals(20, (int) settings.MaxFeatureIdSize.Value());
        assertEquals(300000L, (long) settings.AutoSendInterval.Value());
        assertEquals(120000L, (long) settings.RetrySendInterval.Value());
        assertEquals(10, (int) settings.MaxSessions.Value());
        assertEquals(4, settings.SettingsVersion);
        assertEquals(1, m_changes);

        Parse("<Response status=\"success\"><SettingsChange id=\"5\" name=\"NoSuchSetting\" value=\"1\"/></Response>");
        SettingsRestrictions expected = new SettingsRestrictions();
        expected.MaxFeatureIdSize.SetValue(20);
        expected.AutoSendInterval.SetValue(300000L);
        expected.RetrySendInterval.SetValue(120000L);
        expected.SettingsVersion = 5;
        // An unknown name changes no setting but its id still raises the version to 5. The rest
        // equals a default set holding only the three applied values.
        assertTrue(settings.Equals(expected));

        Parse("<Response status=\"success\"><SettingsChange id=\"2\" name=\"MaxFeatureIdSize\" value=\"99\"/></Response>");
        // Id 2 is not newer than 5, so both the value and the version stay.
        assertEquals(20, (int) settings.MaxFeatureIdSize.Value());
        assertEquals(5, settings.SettingsVersion);
        assertEquals(2, m_changes);
    }

    @Test
    public void EmptyRedirectClearsTheAlternativeAddress() {
        m_policy.Info.AlternativeUri = URI.create("http://127.0.0.1:9/");
        // A Redirecting element without uri clears the alternative address and still asks for a
        // resend.
        assertTrue(Parse("<Response status=\"success\"><Redirecting/></Response>").ShouldResend);
        assertNull(m_policy.Info.AlternativeUri);
    }
}
