/*
 * Helps read and write XML: it gathers an element's direct text and writes elements through an
 * XmlWriter from a name plus name-value argument pairs.
 */
package mitavo.analytics.monitor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XmlUtil {
    static XmlWriter CreateXmlWriter(OutputStream os) {
        return new XmlWriter(new OutputStreamWriter(os, Charset.forName("UTF-8")));
    }

    /**
     * Only direct text-node children count: for <a>x<b>y</b>z</a> the result is "xz", and an
     * element with no text child gives null rather than an empty string.
     */
    static String ReadElementText(Element element) {
        StringBuffer buf = new StringBuffer();
        NodeList children = element.getChildNodes();
        boolean nonEmpty = false;
        for (int i = 0; i < children.getLength(); i++) {
            Node item = children.item(i);
            if (item.getNodeType() == Node.TEXT_NODE) {
                buf.append(item.getNodeValue());
                nonEmpty = true;
            }
        }
        return nonEmpty ? buf.toString() : null;
    }

    static void WriteFullElement(XmlWriter writer, String entity, String... attributes) throws IOException {
        WriteStartElement(writer, entity, attributes);
        writer.endEntity();
    }

    static void WriteStartElement(XmlWriter writer, String entity, String... attributes) throws IOException {
        writer.writeEntity(entity);
        for (int i = 1; i < attributes.length; i = i + 2) {
            // A pair with a null name or null value is skipped, and values are sanitized; for
            // ("id", "7", "hi") the attribute id=7 is written, then "hi" as text.
            if (attributes[i - 1] != null && attributes[i] != null) {
                writer.writeAttribute(attributes[i - 1], StringUtil.SanitizeAttributeValue(attributes[i]));
            }
        }
        // The arguments are name-value pairs; an odd trailing argument is
        // written as the element's text
        if (attributes.length % 2 == 1 && attributes[attributes.length - 1] != null) {
            writer.writeText(attributes[attributes.length - 1]);
        }
    }
}
