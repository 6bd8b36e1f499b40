/*
 * Stand-in for the analytics server, which can't be had here: a small HTTP server on 127.0.0.1
 * that reads the monitor's XML messages, prints a summary of each, keeps running totals of feature
 * hits per product, and replies as the server does.
 *
 * Run with the JDK alone: java stubs/AnalyticsServer.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AnalyticsServer {
    /** Feature hits per product, then per feature name, over all messages received. */
    private static final Map<String, Map<String, Integer>> s_totals = new TreeMap<String, Map<String, Integer>>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AnalyticsServer::Handle);
        server.start();
        System.out.println("Analytics stand-in server listening on http://127.0.0.1:" + port + "/");
    }

    private static void Handle(HttpExchange exchange) throws IOException {
        String reply;
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply = Failure("Only POST is accepted");
        } else {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (s_totals) {
                reply = Receive(body);
            }
        }
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }

    private static String Failure(String message) {
        System.out.println("Refused a message: " + message);
        return "<Response status=\"failure\" message=\"" + Escape(message) + "\"/>";
    }

    private static String Escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Element Child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Iterable<Element> Children(Element parent, String name) {
        java.util.List<Element> result = new java.util.ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /** Times in the messages are in ticks of 100 ns. */
    private static long TicksToMs(String ticks) {
        return ticks.isEmpty() ? 0 : Long.parseLong(ticks) / 10000;
    }

    private static String Receive(byte[] body) {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            return Failure("The body is not XML: " + e.getMessage());
        }

        Element monitor = document.getDocumentElement();
        if (!"Monitor".equals(monitor.getTagName())) {
            return Failure("The root element is " + monitor.getTagName() + ", not Monitor");
        }
        Element product = Child(monitor, "Product");
        if (product == null || product.getAttribute("id").isEmpty()) {
            return Failure("The message names no product id");
        }

        String productId = product.getAttribute("id");
        Element cookieElement = Child(monitor, "Cookie");
        String cookie = cookieElement == null ? "" : cookieElement.getTextContent();
        String newCookie = cookie.isEmpty() ? UUID.randomUUID().toString().replace("-", "") : null;

        StringBuilder out = new StringBuilder();
        out.append(String.format("Message: product %s, app version %s, protocol %s, cookie %s, %s%s%n", productId,
                product.getAttribute("ver"), monitor.getAttribute("ver"),
                cookie.isEmpty() ? "none (gave " + newCookie + ")" : cookie,
                "1".equals(monitor.getAttribute("forced")) ? "forced" : "not forced",
                monitor.getAttribute("mode").isEmpty() ? "" : ", mode " + monitor.getAttribute("mode")));

        Element osInfo = Child(monitor, "OSInfo");
        if (osInfo != null) {
            Element java = Child(osInfo, "Java");
            out.append(String.format("  OS: arch %s, %s processors%s%s%n", osInfo.getAttribute("arch"),
                    osInfo.getAttribute("numOfProc"),
                    osInfo.getAttribute("screenRes").isEmpty() ? "" : ", screen " + osInfo.getAttribute("screenRes")
                            + " at " + osInfo.getAttribute("dpi") + " dpi",
                    java == null || java.getAttribute("model").isEmpty() ? "" : ", model " + java.getAttribute("model")));
        }

        Map<String, Integer> totals = s_totals.computeIfAbsent(productId, k -> new TreeMap<String, Integer>());
        Element stats = Child(monitor, "Stats");
        if (stats != null) {
            for (Element session : Children(stats, "Session")) {
                out.append(String.format("  Session %s: start count %s, runtime %d ms, installation %s%n",
                        session.getAttribute("id"), session.getAttribute("count"),
                        TicksToMs(session.getAttribute("runtime")), session.getAttribute("installation")));
                for (Element isp : Children(session, "ISP")) {
                    out.append(String.format("    Installation property %s = %s%n", isp.getAttribute("key"),
                            isp.getAttribute("value")));
                }
                for (Element feature : Children(session, "Feature")) {
                    int hits = Integer.parseInt(feature.getAttribute("sessionHit"));
                    out.append(String.format("    Feature %s: %d hits%n", feature.getAttribute("name"), hits));
                    totals.merge(feature.getAttribute("name"), hits, Integer::sum);
                }
                for (Element value : Children(session, "FeatureValue")) {
                    for (String entry : value.getAttribute("values").split(";")) {
                        String[] parts = entry.split(":");
                        if (parts.length == 3) {
                            out.append(String.format("    %s %s: %s%s%n", "1".equals(parts[0]) ? "Timing" : "Value",
                                    value.getAttribute("name"), parts[2], "1".equals(parts[0]) ? " ms" : ""));
                        }
                    }
                }
                for (Element exception : Children(session, "Exception")) {
                    String indent = "    ";
                    for (Element e = exception; e != null; e = Child(e, "Exception")) {
                        out.append(String.format("%sException %s: %s%s%n", indent, e.getAttribute("type"),
                                e.getAttribute("message"),
                                e.getAttribute("info").isEmpty() ? "" : " (" + e.getAttribute("info") + ")"));
                        indent += "  caused by ";
                    }
                }
                for (Element flow : Children(session, "Flow")) {
                    out.append(String.format("    Flow %s: %d transitions, %d goals%n", flow.getAttribute("name"),
                            ((java.util.List<Element>) Children(flow, "T")).size(),
                            ((java.util.List<Element>) Children(flow, "G")).size()));
                }
                for (Element license : Children(session, "LicInfo")) {
                    out.append(String.format("    License %s, type %s%n", license.getAttribute("licenseid"),
                            license.getAttribute("type")));
                }
            }
        }
        out.append(String.format("  Feature hits so far for %s: %s%n", productId, totals));
        System.out.print(out);

        return "<Response status=\"success\" ver=\"" + Escape(monitor.getAttribute("ver")) + "\">"
                + (newCookie == null ? "" : "<Cookie>" + newCookie + "</Cookie>") + "</Response>";
    }
}
