/*
 * Keeps a per-key tally of internal failures, where each key holds a count and the info text from
 * its first occurrence. TrackException turns a Throwable into a one-line message, and
 * TrackExceptionMessage records that message. SaveToXml and LoadFromXml move the tally to and from
 * Internal/Exception elements. Copy takes a detached snapshot, and SubtractCopy later removes the
 * snapshot's keys from the live tally, leaving keys added in between. Every method except
 * LoadFromXml touches the map under m_lock, and a failure while recording is itself recorded under
 * a fixed key rather than thrown.
 */
package mitavo.analytics.monitor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class SelfAnalytics
{
    /**
     * Longest info text kept before truncation: a 250-character message becomes its first 200
     * characters followed by " [+50]".
     */
    private static int s_MaxInfoLength = 200;
    /**
     * Guards m_exceptions; Java monitors are reentrant, so SaveToXml can call HasData while it
     * already holds this lock.
     */
    private Object m_lock = new Object();
    private java.util.Map<String, SelfAnalyticsException> m_exceptions = new java.util.HashMap<String, SelfAnalyticsException>();
    
    /**
     * Builds new entry objects with the same Count and Info, so later counts on this object do not
     * change the copy. The lock is held for the whole loop so that no key is added or removed
     * during iteration.
     */
    SelfAnalytics Copy()
    {
        SelfAnalytics s = new SelfAnalytics();
        synchronized (m_lock)
        {
            for (String key: m_exceptions.keySet())
            {
                SelfAnalyticsException old = m_exceptions.get(key);
                SelfAnalyticsException next = new SelfAnalyticsException();
                next.Count = old.Count;
                next.Info = old.Info;
    
                s.m_exceptions.put(key, next);
            }
        }
        return s;
    }
    
    boolean HasData() { synchronized (m_lock) {return m_exceptions.size() > 0;} }
    
    /**
     * Reads the Internal/Exception elements of a session. A missing count means 1, and entries
     * with an empty id are skipped. This method does not take m_lock.
     */
    public void LoadFromXml(XmlReader reader, Node session)
    {
        try
        {
            NodeList list = reader.GetNodeSet("Internal/Exception", session);
            if (list != null)
            {
                for (int nodeIndex = 0; nodeIndex < list.getLength(); ++nodeIndex)
                {
                    Node node = list.item(nodeIndex);
                    // Only element nodes named Exception are read; any other node in the set is
                    // passed over.
                    if (node.getNodeType() == Node.ELEMENT_NODE && "Exception".equals(node.getNodeName()))
                    {
                        try
                        {
                            Element exception = (Element)node;
                            SelfAnalyticsException entry = new SelfAnalyticsException();
                            String id = exception.getAttribute("id");
                            if (!StringUtil.IsNullOrEmpty(id))
                            {
                                String count = exception.getAttribute("count");
                                // Integer.parseInt throws on non-numeric text such as "x", which
                                // sends this element to the catch below. A repeated id replaces
                                // the earlier entry rather than adding to its count.
                                entry.Count = StringUtil.IsNullOrEmpty(count) ? 1 : Integer.parseInt(count);
                                entry.Info = exception.getAttribute("info");
                                m_exceptions.put(id, entry);
                            }
                        }
                        catch (Exception e)
                        {
                            // a failed load is recorded as an internal exception
                            try
                            {
                                SelfAnalyticsException entry = new SelfAnalyticsException();
                                entry.Count = 1; // count only
                                // Every failed element writes this same key with Count 1, so
                                // several failures still leave a count of 1, and the failed
                                // element's own id and info are not kept.
                                m_exceptions.put("SelfAnalytics.LoadFromXML", entry);
                            }
                            catch (Exception ignored) {}
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // a failed load is recorded as an internal exception
            try
            {
                // Reached when the node set lookup or the loop itself throws; entries already put
                // into the map before the failure stay there.
                SelfAnalyticsException entry = new SelfAnalyticsException();
                entry.Count = 1; // count only
                m_exceptions.put("SelfAnalytics.LoadFromXML", entry);
            }
            catch (Exception ignored) {}
        }
    }

    public void SaveToXml(XmlWriter writer)
    {
        synchronized (m_lock)
        {
            if (HasData())
            {
                // Set only after the start call returns, so the finally block closes the Internal
                // element only when it was actually opened.
                boolean opened = false;
                try
                {
                    XmlUtil.WriteStartElement(writer, "Internal", "none", null);
                    opened = true;
                    for (String key: m_exceptions.keySet())
                    {
                        try
                        {
                            SelfAnalyticsException entry = m_exceptions.get(key);
                            // A count of 1 or less leaves the count attribute out, which
                            // LoadFromXml reads back as 1. An entry that fails to write is
                            // skipped, so the remaining entries are still written.
                            XmlUtil.WriteFullElement(writer, "Exception", "id", key,
                                 "count", (entry.Count > 1) ? Integer.toString(entry.Count) : null,
                                 "info", entry.Info);
                        }
                        catch (Exception e)
                        {
                            // skip entries that cannot be written
                        }
                    }
                }
                catch (Exception e)
                {
                    // errors while saving are ignored
                }
                finally
                {
                    if (opened)
                    {
                        try
                        {
                            writer.endEntity();
                        }
                        catch (Exception e)
                        {
                            // errors while closing are ignored
                        }
                    }
                }
            }
        }
    }

    void SubtractCopy(SelfAnalytics sent)
    {
        // 1. remove sent exceptions
        // 2. keep the not sent exceptions
        if (sent != null)
        {
            if (sent.HasData())
            {
                synchronized (m_lock)
                {
                    // Removal is by key alone: an entry whose key was in the sent copy is dropped
                    // whole, including any counts added to it after that copy was taken.
                    for(String key: sent.m_exceptions.keySet())
                    {
                        m_exceptions.remove(key);
                    }
                }
            }
        }
    }

    // does not pass ThreadDeath.class
    public void TrackException(String method, Throwable exception)
    {
        if (exception != null && !ThreadDeath.class.isInstance(exception))
        {
            StringBuilder message = new StringBuilder();
            try
            {
                // Each part of the message is built under its own catch, so one failing accessor
                // yields "?" for that part instead of losing the record. For example, new
                // IllegalStateException(" bad ") thrown in Foo.run gives
                // "java.lang.IllegalStateException:bad at Foo.run(Foo.java:12)".
                message.append(exception.getClass().getName());
            }
            catch (RuntimeException e)
            {
                message.append("?");
            }
            if (!StringUtil.IsNullOrEmpty(exception.getMessage()))
            {
                try
                {
                    message.append(":" + exception.getMessage().trim());
                }
                catch (RuntimeException e)
                {
                    message.append(":?");
                }
            }
            try
            {
                // An empty stack trace makes index 0 throw ArrayIndexOutOfBoundsException, which
                // is a RuntimeException, so the message then ends in " at ?".
                message.append(" at " + exception.getStackTrace()[0]);
            }
            catch(RuntimeException e)
            {
                message.append(" at ?");
            }
            
            TrackExceptionMessage(method, message.toString());
        }
    }

    public void TrackExceptionMessage(String method, String message)
    {
        try
        {
            TrackExceptionMessageInternalDo(method, message);
        }
        catch (RuntimeException e)
        {
            // If recording fails, for example on a null message for a key not yet seen, the
            // failure is itself recorded under a fixed key, with the method name as its info.
            TrackExceptionMessageInternalFailed("SelfAnalytics.TrackExceptionMessageInternal", method);
        }
    }

    void TrackExceptionMessageInternalDo(String method, String message)
    {
        synchronized (m_lock)
        {
            // Info is set only the first time a key is seen; later calls for the same key only
            // raise Count, so the stored text always describes the first occurrence.
            if (!m_exceptions.containsKey(method))
            {
                String info;
                if (message.length() > s_MaxInfoLength)
                {
                    info = String.format("%s [+%d]", message.substring(0, s_MaxInfoLength), message.length() - s_MaxInfoLength);
                }
                else
                {
                    info = message;
                }
                
                // remove new lines, replace with " "
                info = info.replace("\n", " ");
                // Each \n and \r is swapped for one space, so a "\r\n" pair becomes two spaces and
                // the length produced by the truncation above does not change.
                info = info.replace("\r", " ");
                
                m_exceptions.put(method, new SelfAnalyticsException());
                m_exceptions.get(method).Info = info;
            }
            m_exceptions.get(method).Count++;
        }
    }

    // run only inside catch(){}
    void TrackExceptionMessageInternalFailed(String method, String message)
    {
        try
        {
            // Swallows any RuntimeException, so recording a tracking failure can never throw out
            // of the catch block that called it.
            TrackExceptionMessageInternalDo(method, message);
        }
        catch (RuntimeException e)
        {
        }
    }
}
