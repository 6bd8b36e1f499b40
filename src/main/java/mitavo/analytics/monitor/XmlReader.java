/*
 * Parses a whole XML stream into a DOM document once at construction and then answers XPath
 * queries against it, either from the document root or from a given context node. The queries
 * return a single element, a single node or a node list.
 */
package mitavo.analytics.monitor;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XmlReader {
    private Document _doc;
    private XPath _xpath;

    XmlReader(InputStream is) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or external DTDs
        disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
        disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
        disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
        _doc = factory.newDocumentBuilder().parse(is);
        _xpath = XPathFactory.newInstance().newXPath();
    }

    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
            // Feature not supported by this parser
        }
    }

    Element GetElement(String xpath) throws Exception {
        Object obj = _xpath.evaluate(xpath, _doc, XPathConstants.NODE);
        // A match that is not an element, such as an attribute or text node, yields null just like
        // no match.
        return obj != null && obj instanceof Element ? (Element) obj : null;
    }

    /**
     * Relative paths are resolved against ctx, so "item" finds only children of ctx, while a path
     * starting with / still searches from the document root.
     */
    Element GetElement(String xpath, Node ctx) throws Exception {
        Object obj = _xpath.evaluate(xpath, ctx, XPathConstants.NODE);
        return obj != null && obj instanceof Element ? (Element) obj : null;
    }

    Node GetNode(String xpath) throws Exception {
        Object obj = _xpath.evaluate(xpath, _doc, XPathConstants.NODE);
        return obj == null ? null : (Node) obj;
    }

    Node GetNode(String xpath, Node ctx) throws Exception {
        Object obj = _xpath.evaluate(xpath, ctx, XPathConstants.NODE);
        return obj == null ? null : (Node) obj;
    }

    NodeList GetNodeSet(String xpath) throws Exception {
        Object obj = _xpath.evaluate(xpath, _doc, XPathConstants.NODESET);
        return obj == null ? null : (NodeList) obj;
    }

    NodeList GetNodeSet(String xpath, Node ctx) throws Exception {
        Object obj = _xpath.evaluate(xpath, ctx, XPathConstants.NODESET);
        return obj == null ? null : (NodeList) obj;
    }
}
