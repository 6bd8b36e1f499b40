/*
 * Starts serving in its constructor. Each request's query, Cookie header and body are appended
 * under one lock, and the reply and Set-Cookie headers come from fields a test may change. Find
 * and Await parse the recorded bodies as XML, and close stops the server.
 */
package mitavo.analytics.monitor;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on 127.0.0.1 with a free port that records each request and answers with the
 * reply set by the test.
 */
class TestServer implements AutoCloseable {
    final List<String> Bodies = new ArrayList<String>();
    final List<String> Queries = new ArrayList<String>();
    final List<String> Cookies = new ArrayList<String>();
    /**
     * Read on server threads, so a change by the test applies from the next request.
     */
    volatile String Reply = "<Response status=\"success\" ver=\"4\"/>";
    volatile String[] SetCookies = {};
    private final HttpServer m_server;

    TestServer() throws Exception {
        // Port 0 lets the system choose a free port; Uri reads back the one it got.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // One lock for all three lists keeps them the same length, so index i of each belongs
            // to request i.
            synchronized (Bodies) {
                Queries.add(exchange.getRequestURI().getRawQuery());
                Cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
                Bodies.add(body);
            }
            for (String cookie : SetCookies) {
                exchange.getResponseHeaders().add("Set-Cookie", cookie);
            }
            byte[] reply = Reply.getBytes(StandardCharsets.UTF_8);
            // The content length is the reply's byte count.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        m_server.start();
    }

    URI Uri() {
        return URI.create("http://127.0.0.1:" + m_server.getAddress().getPort() + "/");
    }

    int Count() {
        synchronized (Bodies) {
            return Bodies.size();
        }
    }

    XmlReader Message(int index) throws Exception {
        synchronized (Bodies) {
            return new XmlReader(new ByteArrayInputStream(Bodies.get(index).getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** The first element that the path finds in the messages, searched from the first on. */
    Element Find(String xpath) throws Exception {
        // Count is read on each pass, so messages that arrive during the search are checked too;
        // every message is parsed anew.
        for (int i = 0; i < Count(); i++) {
            Element element = Message(i).GetElement(xpath);
            if (element != null) {
                return element;
            }
        }
        return null;
    }

    /** Waits up to five seconds for a message in which the path finds an element. */
    Element Await(String xpath) throws Exception {
        // Looks once before the first sleep, so a message that is already there is returned at
        // once.
        Element element = Find(xpath);
        for (int i = 0; i < 100 && element == null; i++) {
            Thread.sleep(50);
            element = Find(xpath);
        }
        return element;
    }

    @Override
    public void close() {
        m_server.stop(0);
    }
}
