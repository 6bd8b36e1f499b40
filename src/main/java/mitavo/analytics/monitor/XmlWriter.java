package mitavo.analytics.monitor;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes an XML document element by element. A start tag is kept open until content or the end
 * follows, so attributes can still be added; an element with no content ends as an empty tag.
 */
class XmlWriter {
    private final Writer m_writer;
    /**
     * Names of open elements, innermost on top; endEntity takes them in reverse order.
     */
    private final Deque<String> m_openEntities = new ArrayDeque<String>();
    /** The start tag not yet written, or null when none is open. */
    private StringBuilder m_startTag;

    XmlWriter(Writer writer) {
        m_writer = writer;
    }

    /**
     * Drops what XML 1.0 can't hold and escapes markup. In attributes, tabs and line breaks are
     * written as references, as a parser would turn them into spaces.
     */
    private static String Escape(String value, boolean attribute) {
        // Sanitizing first means the switch below sees only characters XML can hold.
        String clean = StringUtil.SanitizeAttributeValue(value);
        StringBuilder result = new StringBuilder(clean.length());
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            switch (c) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                // Quote characters are escaped only inside attribute values.
                case '"': result.append(attribute ? "&quot;" : "\""); break;
                case '\'': result.append(attribute ? "&apos;" : "'"); break;
                case '\t': result.append(attribute ? "&#9;" : "\t"); break;
                case '\n': result.append(attribute ? "&#10;" : "\n"); break;
                // Escaped in text too, as a parser would turn a raw CR into a line feed.
                case '\r': result.append("&#13;"); break;
                default: result.append(c); break;
            }
        }
        return result.toString();
    }

    private void CloseStartTag() throws IOException {
        if (m_startTag != null) {
            m_writer.write(m_startTag.append('>').toString());
            m_startTag = null;
        }
    }

    void writeStartDocument() throws IOException {
        m_writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    void writeEntity(String name) throws IOException {
        // The parent's start tag is finished before this child's begins.
        CloseStartTag();
        m_startTag = new StringBuilder("<").append(name);
        m_openEntities.push(name);
    }

    /**
     * Adds an attribute to the element opened last; nothing is written until the tag is closed.
     */
    void writeAttribute(String name, String value) {
        // Only valid between writeEntity and the next content; after that no start tag is pending.
        m_startTag.append(' ').append(name).append("=\"").append(Escape(value, true)).append('"');
    }

    void writeText(String text) throws IOException {
        CloseStartTag();
        m_writer.write(Escape(text, false));
    }

    /**
     * Closes the element opened last.
     */
    void endEntity() throws IOException {
        String name = m_openEntities.pop();
        // A still pending start tag means no content, so <a/> is written instead of <a></a>.
        if (m_startTag != null) {
            m_writer.write(m_startTag.append("/>").toString());
            m_startTag = null;
        } else {
            m_writer.write("</" + name + ">");
        }
    }

    void close() throws IOException {
        // Open elements are not ended here; the caller ends each before closing.
        CloseStartTag();
        m_writer.close();
    }
}
