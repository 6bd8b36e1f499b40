package mitavo.analytics.monitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Posts each payload over HTTP on one background thread, keeping the server's cookies between
 * requests.
 */
class MessageSender implements IMessageSender {
    /**
     * Used for both the connect and the read timeout, 30 s each.
     */
    private static final int s_timeoutMs = 30000;

    private final ILogAnalyticsMonitor m_log;
    private final SimpleCookieManager m_cookieManager;
    /**
     * One thread, so sends go out in the order queued and never overlap, which keeps cookie
     * updates in order.
     */
    private final ExecutorService m_executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "AnalyticsMonitor sender");
            // The app's exit is not held up by the monitor.
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * The policy is not read here: the messaging subsystem applies it before a payload is sent.
     */
    MessageSender(ILogAnalyticsMonitor log, MonitorPolicy policy) {
        m_log = Guard.isNotNull(log, "log");
        m_cookieManager = new SimpleCookieManager(log);
    }

    /**
     * Returns the reply on an HTTP 2xx status; any other status, and a failed connection, give a
     * response that was not received, with the reason as its error message.
     */
    private MessageResponse Post(URI destination, byte[] data) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) destination.toURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(s_timeoutMs);
            connection.setReadTimeout(s_timeoutMs);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // Cookies stored from earlier replies go with this request.
            m_cookieManager.trySetCookies(connection);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            // Stored before the status is checked, so an error reply can still set cookies.
            m_cookieManager.tryStoreCookies(connection);
            // Any 2xx counts, such as 200 or 204; 404 or 500 give a response that was not
            // received.
            if (status / 100 != 2) {
                MessageResponse response = new MessageResponse();
                response.ErrorMessage = String.format("Server replied with HTTP status %d %s", status,
                        connection.getResponseMessage());
                return response;
            }

            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    body.write(buffer, 0, count);
                }
                // The body is decoded as UTF-8 whatever charset the reply declares.
                return new MessageResponse(body.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            MessageResponse response = new MessageResponse();
            response.ErrorMessage = "Failed to send to " + destination + ": " + e;
            return response;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void Dispose() {
        // Sends still queued are dropped and their callbacks never run; a running send gets an
        // interrupt.
        m_executor.shutdownNow();
    }

    /**
     * Returns at once; the callback is called once, on the sender's thread.
     */
    @Override
    public void SendMessage(final URI destination, final MessagePayload message,
            final ICallback<MessageResponse> callback) {
        m_executor.execute(new Runnable() {
            @Override
            public void run() {
                MessageResponse response = Post(destination, message.Data);
                if (!response.ResponseReceived) {
                    m_log.logMessage(response.ErrorMessage);
                }
                callback.Callback(response);
            }
        });
    }
}
