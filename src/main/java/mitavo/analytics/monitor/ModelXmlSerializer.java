/*
 * Converts a Statistics model to and from XML. Serialize writes one Stats element holding a
 * Session element per session, and each session's children carry installation properties, license
 * info, feature hits, feature values, flows, nested exceptions and internal analytics. Deserialize
 * reads the same layout back through an XmlReader, and its ReadException and ReadFlow helpers
 * rebuild exception chains and flows from their child elements. Start times are written as
 * absolute ticks from a basis calendar and offset, and are turned back into relative spans on
 * reading. The target decides whether synced counters are written (Storage) or already-synced data
 * is skipped (Server), and policy restrictions can block whole data types.
 */
package mitavo.analytics.monitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ModelXmlSerializer 
{	
	enum SerializationTarget
	{
	    /// <summary>
	    /// Full serialization for local storage, including the synced counters.
	    /// </summary>        
	    Storage,
	    /// <summary>
	    /// Serialize only data that has not been synchronized yet, for sending to the server.
	    /// </summary>
	    Server,
	}

	/**
	 * Chooses how many sessions Serialize writes; only CurrentSession and OnlyMonitorSettings are
	 * tested there.
	 */
	enum StorageLevel
	{
	    /// <summary>
	    /// All data is serialized
	    /// </summary>
	    All,
	    /// <summary>
	    /// Session data from current user session will be serialized.
	    /// </summary>
	    CurrentSession,
	    /// <summary>
	    /// No session data - only the stats header will be serialized.
	    /// </summary>
	    OnlyMonitorSettings,
	    /**
	     * Serialize gives this level no special handling, so it writes every session just as All
	     * does.
	     */
	    CurrentSessionDivided,
	    CurrentSessionEmpty 
	}

    /**
     * Returns null when the document has no Stats element, otherwise a Statistics with one Session
     * per Session element. Malformed id, count, runtime or startTime attributes throw from
     * UUID.fromString or the parse calls, and the exception propagates to the caller.
     */
    static Statistics Deserialize(XmlReader reader, Calendar basis, TimeSpan timeSpan) throws Exception
    {
        Statistics holder = null;
        Node statsNode = reader.GetElement("//Stats");
        if (statsNode != null)
        {
	        holder = new Statistics();
        }
        
        if (holder != null)
        {
        	// Session elements are found anywhere in the document, while their children below are
        	// queried with the session node as context.
        	NodeList nodeSet = reader.GetNodeSet("//Session");
	        if (nodeSet != null)
            {
				for (int i = 0; i < nodeSet.getLength(); i++)
				{
					Node node = nodeSet.item(i);
					if (node instanceof Element) {
						Element sessionElement = (Element) node;

						Version version = Parser.TryParseVersion(sessionElement
								.getAttribute("version"));

						UUID id = UUID.fromString(sessionElement.getAttribute("id"));

						Session session = new Session(id, new InstallationSettings(),
								version);
						session.StartCount = Integer.parseInt(sessionElement
								.getAttribute("count"));
						session.Runtime = TimeSpan.FromTicks(Long
								.parseLong(sessionElement.getAttribute("runtime")));
						session.Stopped = "1"
								.equals(sessionElement.getAttribute("stopped"));
						session.HasSendData = "1".equals(sessionElement
								.getAttribute("hassend"));
						// This reverses the arithmetic in Serialize: with StartTime 5000 ms,
						// timeSpan 2000 ms and basis 1,000,000 ms, 1,003,000 ms is written, and
						// 1,003,000 + 2000 - 1,000,000 gives back 5000 ms. The same basis and
						// timeSpan must be passed to both methods.
						long basisTime = basis.getTimeInMillis();
						
						// Stored start time is absolute; make it relative to the basis again
						session.StartTime = TimeSpan
								.FromMilliseconds(TimeConverter.timeTicksToMilliseconds(Long
										.parseLong(sessionElement.getAttribute("startTime")))
										+ timeSpan.getMilliSeconds() - basisTime);

						holder.Sessions.add(session);

						// Installation properties are read only when the session has an
						// installation ID; entries with an empty key or value are dropped.
						String installationId = sessionElement.getAttribute("installation");
						if (!StringUtil.IsNullOrEmpty(installationId))
						{
							session.InstallationSettings.InstallationID = installationId;
							// Only the Storage element name is read here; Serialize writes the
							// same data as ISP for the server.
							NodeList nodeSetIsp = reader.GetNodeSet("InstallationProperties", node);
							if (nodeSetIsp != null)
							{
								for (int isp = 0; isp < nodeSetIsp.getLength(); isp++)
								{
			                        Node ispNode = nodeSetIsp.item(isp);
			                        if (ispNode instanceof Element)
			                        {
			                            Element e = (Element)ispNode;
			                            String key = e.getAttribute("key");
			                            String value = e.getAttribute("value");
			                            if (!StringUtil.IsNullOrEmpty(key)&& !StringUtil.IsNullOrEmpty(value))
			                            {
			                                session.InstallationSettings.Add(key, value);
			                            }
			                        }
                        		}
							}
                        }

						NodeList nodeSetFeature = reader.GetNodeSet("Feature", node);
						if (nodeSetFeature != null)
                        {
							for(int f = 0; f < nodeSetFeature.getLength();f++)
							{
								Element e = (Element)nodeSetFeature.item(f);
								String featureName = e.getAttribute("name");

								// One-element arrays act as out parameters for the Parser try
								// methods.
								int[] sessionHit = new int[1];
								// A feature whose sessionHit does not parse is skipped entirely,
								// while a missing or bad synced attribute leaves the default 0.
								if (!Parser.tryParseInt(e.getAttribute("sessionHit"),sessionHit)) continue;

								int[] syncedHit = new int[1];
								if (e.hasAttribute("synced"))
									Parser.tryParseInt(e.getAttribute("synced"),syncedHit);

								Feature feature = new Feature();
								feature.SessionHit = sessionHit[0];
								feature.SyncedHits = syncedHit[0];
								// Features are keyed by name, so a later element with the same
								// name replaces an earlier one.
								session.Features.put(featureName,
										feature);
							}
						}

                        NodeList nodeSetFeatureValue = reader.GetNodeSet("FeatureValue", node);
                        if (nodeSetFeatureValue != null)
                        {
							for (int fv = 0; fv < nodeSetFeatureValue.getLength(); fv++)
							{
	                            Element fvElement = (Element)nodeSetFeatureValue.item(fv);
	                            String fvName = fvElement.getAttribute("name");
	                            if (StringUtil.IsNullOrEmpty(fvName)) continue;

	                            // The values attribute holds entries written by Serialize as
	                            // type:ticks:value, each ended by a semicolon, e.g.
	                            // 1:300:42;2:500:7; gives two FeatureValues.
	                            String fvvalues = fvElement.getAttribute("values");
	                            if (StringUtil.IsNullOrEmpty(fvvalues)) continue;

	                            String[] fvvalueSplit = fvvalues.split(";");
								for (String fvvalue : fvvalueSplit )
								{
									if (fvvalue.length() == 0) continue;
									String[] valuechunks = fvvalue.split(":");
									// Entries without exactly three parts, or with any part that
									// does not parse, are dropped one by one without affecting the
									// other entries.
									if (valuechunks.length != 3) continue;
									long[] value = new long[1];
									long[] time = new long[1];
									int[] type = new int[1];

									if (!Parser.tryParseInt(valuechunks[0], type))continue;
		                            if (!Parser.tryParseLong(valuechunks[1], time))continue;
		                            if (!Parser.tryParseLong(valuechunks[2], value))continue;
		                            
		                            FeatureValue featureValue = new FeatureValue(fvName, type[0], value[0], TimeSpan.FromTicks(time[0]));
		                            session.FeatureValues.add(featureValue);
								}
							}
							
                        	NodeList nodeSetExceptions = reader.GetNodeSet("Exception", node);
                        	if (nodeSetExceptions != null)
                        	{
								for (int exIndex = 0; exIndex < nodeSetExceptions.getLength(); exIndex++)
								{
		                            Element exceptionElement = (Element)nodeSetExceptions.item(exIndex);
		                            // Returns null when the time attribute does not parse, and
		                            // such exceptions are not added.
		                            ExceptionEntry ee = ReadException(exceptionElement);
		                            if (ee != null)
		                            {
		                                session.Exceptions.add(ee);
		                            }
                        		}
							}
                            
                            NodeList nodeSetFlows = reader.GetNodeSet("Flow", node);
                            if (nodeSetFlows != null)
                            {
								for (int flowIndex = 0; flowIndex < nodeSetFlows.getLength(); flowIndex++)
								{
		                            Element flowElement = (Element)nodeSetFlows.item(flowIndex);
		                            Flow flow = ReadFlow(flowElement);
		                            if (flow != null)
		                            {
		                                // Flows are keyed by name; ReadFlow returns null for a
		                                // nameless flow.
		                                session.Flows.put(flow.FlowName, flow);
		                            }
		                        }
							}

	                        NodeList nodeSetLicInfo = reader.GetNodeSet("LicInfo", node);
	                        if (nodeSetLicInfo != null)
	                        {
								for (int licIndex = 0; licIndex < nodeSetLicInfo.getLength(); licIndex++)
								{
		                            Element licInfoElement = (Element)nodeSetLicInfo.item(licIndex);
		                            String licenseid = licInfoElement.getAttribute("licenseid");
		                            String type = licInfoElement.getAttribute("type");
		                            // License entries need a license ID and are keyed by it, so
		                            // duplicates replace each other.
		                            if (!StringUtil.IsNullOrEmpty(licenseid))
		                            {
		                                LicenseInfo licInfo = new LicenseInfo(licenseid, type);
		                                session.InstallationSettings.LicenseInfo.put(licenseid, licInfo);
		                            }
                        		}
							}

	                        // Internal analytics read their own part of the session element.
	                        session.InternalAnalytics.LoadFromXml(reader, node);
	                    }
					}
				}
			}
		}
		return holder;
    }

    /**
     * Builds one ExceptionEntry from an Exception element, recursing into its first nested
     * Exception child to rebuild the InnerException chain. Returns null if the time attribute is
     * not a number.
     */
    private static ExceptionEntry ReadException(Element e) throws Exception
    {
        long[] timeTick = new long[1];
        if (!Parser.tryParseLong(e.getAttribute("time"), timeTick)) return null;

        String type = e.getAttribute("type");
        String msg = e.getAttribute("message");
        String extra = e.getAttribute("info");
        
        String stackTrace  = XmlUtil.ReadElementText(e);
        
		NodeList list = e.getChildNodes();
		ExceptionEntry inner = null;
		for (int i = 0; i < list.getLength(); i++) 
		{
			Node child = list.item(i);
			if (child instanceof Element
					&& "Exception".equals(((Element) child).getTagName()))
			{
				inner = ReadException((Element) child);
				// Only the first nested Exception is used, matching Serialize, which nests each
				// inner exception as the single Exception child of its outer one.
				break;
			}
		}
        
		return new ExceptionEntry(TimeSpan.FromTicks(timeTick[0]), extra, type, msg, stackTrace, inner);
	}

    /**
     * Rebuilds a flow from its Wp, T and G children in document order. Transitions and goals refer
     * to waypoints by numeric ID, so they resolve only against Wp elements seen earlier; Serialize
     * writes every Wp before any T or G.
     */
    private static Flow ReadFlow(Element flowElement)
    {
        String flowName = flowElement.getAttribute("name");
        if (StringUtil.IsNullOrEmpty(flowName)) return null;

        Flow flow = new Flow(flowName, TimeSpan.Zero);

        // Maps waypoint IDs to waypoints so later T and G children can resolve their ID
        // references.
        HashMap<Integer,Waypoint> savedWaypoints = new HashMap<Integer,Waypoint>();

		NodeList list = flowElement.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child instanceof Element) {
				if ("Wp".equals(((Element) child).getTagName())) {
					Element e_wp = (Element) child;
					int[] wpid = new int[1];
					// A waypoint whose id does not parse is skipped, and any references to that ID
					// later resolve to nothing.
					if (!Parser.tryParseInt(e_wp.getAttribute("id"), wpid))
						continue;
					int id = wpid[0];

					Waypoint wayPoint = new Waypoint(
							e_wp.getAttribute("name"), id);
					savedWaypoints.put(id, wayPoint);
					// Flow.Waypoints is keyed by name, while savedWaypoints is keyed by ID.
					flow.Waypoints.put(wayPoint.Name, wayPoint);
				} else if ("T".equals(((Element) child).getTagName())) {
					Element e_trans = (Element) child;
					String from = e_trans.getAttribute("from");
					// An empty from or to attribute is turned into null before parsing.
					if("".equals(from))from = null;
					
					String to = e_trans.getAttribute("to");
					if("".equals(to))to = null;
	                   
					int[] total= new int[1];
					int[] fromID= new int[1];
					int[] toID= new int[1];
					int[] syncedCount= new int[1];
					long[] totalMilliseconds= new long[1];

					// A transition is dropped if any of count, from, to, sync or time fails to
					// parse.
					if (!Parser.tryParseInt(e_trans.getAttribute("count"), total ) ||
							!Parser.tryParseInt(from, fromID ) ||
							!Parser.tryParseInt(to, toID  ) ||
							!Parser.tryParseInt(e_trans.getAttribute("sync") , syncedCount ) ||
							!Parser.tryParseLong(e_trans.getAttribute("time") , totalMilliseconds )) continue;
					
					// An ID with no matching Wp gives null here, and that null goes into the
					// transition and its key.
					Waypoint fromWP = savedWaypoints.get(fromID[0]);
					Waypoint toWP = savedWaypoints.get(toID[0]);
					
					String transKey = Flow.GetTransitionKey(fromWP, toWP);
					FlowTransition trans = new FlowTransition(
							fromWP, toWP,
							total[0], syncedCount[0], totalMilliseconds[0]);

					flow.Transitions.put(transKey, trans);
				} else if ("G".equals(((Element) child).getTagName())) {
					Element e_goal = (Element) child;
					String goalName = e_goal.getAttribute("name");
					String goalOrder = e_goal.getAttribute("order");

					ArrayList<WaypointWithRuntime> goalWaypointList = new ArrayList<WaypointWithRuntime>();

					// The order attribute lists waypointId:milliseconds pairs separated by
					// semicolons, e.g. 3:1500;4:2200 gives waypoint 3 at 1.5 s and waypoint 4 at
					// 2.2 s.
					String[] entries = StringUtil.Split(goalOrder, ";");

					for (String entry : entries) 
					{
						String[] entrysplit = StringUtil.Split(entry, ":");
						if (entrysplit.length != 2)
							continue;
						
						int[] waypointId = new int[1];
						long[] runtimeMilliseconds = new long[1];

						if (!Parser.tryParseInt(entrysplit[0], waypointId ) ||
								!Parser.tryParseLong(entrysplit[1], runtimeMilliseconds  )) continue;
						
						Waypoint wp = savedWaypoints.get(waypointId[0]);
						// Goal entries naming an unknown waypoint ID are dropped, so the goal
						// keeps only resolvable steps in their original order.
						if (wp == null) continue;
						WaypointWithRuntime wrtEntry = new WaypointWithRuntime(
								wp, TimeSpan.FromMilliseconds(runtimeMilliseconds[0]));
						goalWaypointList.add(wrtEntry);
					}

					WaypointWithRuntime[] goalWaypoints = goalWaypointList.toArray(new WaypointWithRuntime[goalWaypointList.size()]);

					TrackedGoal goal = new TrackedGoal(goalName, goalWaypoints);
					flow.Goals.add(goal);

				}
			}
		}

        return flow;
    }
    
    /**
     * Writes the model as a Stats element. Nothing inside it is written when session data is
     * blocked by the policy or dataLevel is OnlyMonitorSettings. Every element opened with
     * WriteStartElement is closed with a matching writer.endEntity call, so the open and close
     * steps must stay paired.
     */
    static void Serialize(XmlWriter writer, Statistics model, Calendar basis,
			TimeSpan timeSpan, SerializationTarget target, MonitorPolicy policy, StorageLevel dataLevel) throws IOException
    {
        // resId records the restriction version of the policy used to filter the data.
        XmlUtil.WriteStartElement(writer, "Stats", "resId", Integer.toString(policy.DataTypeRestrictions.RestrictionVersion) );
        
        if (policy.DataTypeRestrictions.Sessions.IsBlocking(timeSpan) == false 
                && dataLevel != StorageLevel.OnlyMonitorSettings)
        {
            for (Session session : model.Sessions)
            {
                // Sessions are compared with Equals here, while the cur attribute below uses
                // reference equality.
                if (dataLevel == StorageLevel.CurrentSession && !session.Equals(model.CurrentSession)) continue;

                String version = session.ApplicationVersion.toString();
                boolean installIDAvailable = !StringUtil.IsNullOrEmpty(session.InstallationSettings.InstallationID);
                // Converts the relative StartTime into absolute ticks: StartTime minus timeSpan
                // plus the basis time, the inverse of the step in Deserialize.
                long ticks = TimeConverter.millisecondsToTimeTicks((session.StartTime.getMilliSeconds() - timeSpan.getMilliSeconds() + basis.getTimeInMillis()));

                // hassend is always written as 1 or 0, while cur, stopped and clearisp are given
                // only as 1 or null, and installation is null when there is no ID.
                XmlUtil.WriteStartElement(writer, "Session",
                        "version", version,
                        "id", session.Id.toString(),
                        "count", Integer.toString(session.StartCount),
                        "startTime", Long.toString(ticks),
                        "runtime", Long.toString(session.Runtime.getTicks()),
                        "installation", installIDAvailable ? session.InstallationSettings.InstallationID : null,
                        "cur", ( model.CurrentSession == session ? "1" : null ),
                        "stopped", session.Stopped ? "1" : null,
                        "hassend", session.HasSendData ? "1" : "0",
                        "clearisp", (session.InstallationSettings.HasChanged() && session.InstallationSettings.InstallationProperties().size() == 0 ? "1" : null)  );

                InstallationSettings isp = session.InstallationSettings;

                // Storage always gets the full property list; the server gets it only when the
                // settings changed.
                if (session.InstallationSettings.HasChanged() || target == SerializationTarget.Storage)
                {
                    String name =  (target==SerializationTarget.Storage) ?  "InstallationProperties" : "ISP";
                    for( String key : isp.InstallationProperties().keySet())
                    {
                        XmlUtil.WriteFullElement(writer, name,
                            "key", key,
                            "value", isp.InstallationProperties().get(key));
                    }
                }

				// License entries are written for each session regardless of policy restrictions,
				// each tagged with the policy's local identifier.
				for (LicenseInfo info : session.InstallationSettings.LicenseInfo
						.values()) 
				{
					XmlUtil.WriteFullElement(writer, "LicInfo",
							"licenseid", info.getLicenseIdentifier(),
							"id", policy.Info.LocalIdentifier,
							"type", info.getLicenseType());
				}

                if (policy.DataTypeRestrictions.FeatureUsages.IsBlocking(timeSpan) == false)
                {
                    for (String  key :  session.Features.keySet())
                    {
                        Feature feature = session.Features.get(key);
                        // Features never hit are always skipped. For the server, one is also
                        // skipped unless it has hits beyond those already synced: SessionHit 7
                        // with SyncedHits 5 is sent, 5 with 5 is not, and Storage writes both.
                        if (feature.SessionHit < 1 || (target==SerializationTarget.Server && feature.SessionHit <= feature.SyncedHits)) continue;
                        XmlUtil.WriteFullElement(writer,"Feature",
                            "name", key,
                            "synced", target == SerializationTarget.Storage ? Integer.toString(feature.SyncedHits) : null ,                                           
                            "sessionHit", Integer.toString(feature.SessionHit));
                    }                         
                }

                boolean restrictTiming = policy.DataTypeRestrictions.FeatureTiming.IsBlocking(timeSpan);
                boolean restrictValues = policy.DataTypeRestrictions.FeatureValues.IsBlocking(timeSpan);
                // Values are grouped by name so each name yields one FeatureValue element; timing
                // and plain values are filtered separately by their own restriction.
                if(!restrictTiming || !restrictValues){
                	HashMap<String, ArrayList<FeatureValue>> unsyncedValues = new HashMap<String, ArrayList<FeatureValue>>();
	                for (int i = 0; i < session.FeatureValues.size(); i++)                        
	                {
	                	FeatureValue value = session.FeatureValues.get(i);
	                    if (value.getType() == FeatureValue.FEATUREVALUE_TIMING && restrictTiming) continue;
	                    if (value.getType() == FeatureValue.FEATUREVALUE_VALUE && restrictValues) continue;
	                    if (!unsyncedValues.containsKey(value.getName()))
	                    {
	                        unsyncedValues.put(value.getName(), new ArrayList<FeatureValue>());
	                    }
	                    // Within one name, values keep their list order, though the order of names
	                    // follows HashMap iteration.
	                    unsyncedValues.get(value.getName()).add(value);
	                }
	
	                for( String name : unsyncedValues.keySet())                    
	                {
	                    StringBuilder builder = new StringBuilder();
	                    ArrayList<FeatureValue> values =   unsyncedValues.get(name);
	                    for (int i = 0; i < values.size(); i++)                        
	                    {
	                        FeatureValue value = values.get(i);
	                        // Each value becomes type:ticks:value followed by a semicolon, the
	                        // format Deserialize splits back apart.
	                        builder.append(Integer.toString(value.getType()));
	                        builder.append(":");
	                        builder.append(Long.toString(value.getTimeStamp().getTicks()));
	                        builder.append(":");
	                        builder.append(Long.toString(value.getValue()));
	                        builder.append(";");
	                    }
	                    XmlUtil.WriteFullElement(writer,"FeatureValue",
	                        "name", name,
	                        "values", builder.toString());
	                }
                }

                // Flows are visited when either transitions or goals are allowed; each part is
                // then filtered by its own restriction below.
                if (policy.DataTypeRestrictions.Flows.IsBlocking(timeSpan) == false
                         || policy.DataTypeRestrictions.Goals.IsBlocking(timeSpan) == false)
                {
                    for (Flow flow : session.Flows.values())
                    {
                        // For the server, a flow reported as synced is skipped as a whole.
                        if(target == SerializationTarget.Server &&
                                flow.IsSynced()) continue;

                        // This collects only the waypoints that the written transitions (for the
                        // server, the unsynced ones) and the goals refer to, keyed by ID so that
                        // each one is written once.
                        HashMap<Integer,Waypoint> remainingWaypoints = new HashMap<Integer, Waypoint>();

                        if (policy.DataTypeRestrictions.Flows.IsBlocking(timeSpan) == false)
                        {
                            for (FlowTransition trans : flow.Transitions.values())
                            {
                                if (target == SerializationTarget.Server && trans.Synced()) continue;
                                if (trans.LastWayPoint != null)
                                {
                                    remainingWaypoints.put(trans.LastWayPoint.ID, trans.LastWayPoint);
                                }
                                if (trans.ThisWayPoint != null)
                                {
                                    remainingWaypoints.put(trans.ThisWayPoint.ID, trans.ThisWayPoint);
                                }
                            }
                        }

                        if (policy.DataTypeRestrictions.Goals.IsBlocking(timeSpan) == false)
                        {
                            for (TrackedGoal goal : flow.Goals)
                            {
                                for (int i = 0; i < goal.Waypoints.length; i++)
                                {
                                	WaypointWithRuntime wpWithRuntime = goal.Waypoints[i];
                                    if (wpWithRuntime.Waypoint != null)
                                    {
                                        remainingWaypoints.put(wpWithRuntime.Waypoint.ID, wpWithRuntime.Waypoint);
                                    }
                                }
                            }
                        }

                        // A flow with nothing to write, because it has no transitions (for the
                        // server, none unsynced) and no goal waypoints, gets no Flow element at all.
                        if (remainingWaypoints.size() == 0) continue;

                        XmlUtil.WriteStartElement(writer,"Flow",
                                "name", flow.FlowName);
                        

                        // Waypoints are written before transitions and goals because ReadFlow
                        // resolves IDs only against Wp elements it has already read.
                        for (Waypoint wp : remainingWaypoints.values())
                        {
                            XmlUtil.WriteFullElement(writer,"Wp",
                                    "id", Integer.toString(wp.ID),
                                    "name", wp.Name);
                        }

                        if (policy.DataTypeRestrictions.Flows.IsBlocking(timeSpan) == false)
                        {
                            for (FlowTransition trans : flow.Transitions.values())
                            {
                                if (target == SerializationTarget.Server && trans.Synced()) continue;
                                XmlUtil.WriteFullElement(writer,"T",
                                    "from", (trans.LastWayPoint == null ? null : Integer.toString(trans.LastWayPoint.ID)),
                                    "to", (trans.ThisWayPoint == null ? null : Integer.toString(trans.ThisWayPoint.ID)),
                                    "count", Integer.toString(trans.TotalTransitions),
                                    "time", Long.toString(trans.TotalTransitionTimeInMilliseconds),
                                    "sync", (target == SerializationTarget.Storage ? Integer.toString(trans.TransitionsSynced) : null));
                            }
                        }                                                

                        if (policy.DataTypeRestrictions.Goals.IsBlocking(timeSpan) == false)
                        {
                            for (TrackedGoal g : flow.Goals)
                            {
                                // Each goal step becomes ID:milliseconds with the runtime cast to
                                // int, joined by semicolons, e.g. 3:1500;4:2200.
                                String routeString = StringUtil.WaypointArrayToString(g.Waypoints, ";", 
                                		new IFunction<WaypointWithRuntime, String>(){
											@Override
											public String Callback(WaypointWithRuntime wpWithRuntime) throws Exception {
												return wpWithRuntime.Waypoint.ID + ":" + (int)wpWithRuntime.Runtime.getMilliSeconds();
											}
                                });
                                XmlUtil.WriteFullElement(writer,"G",
                                    "name", g.Name,
                                    "order", routeString);

                            }
                        }

                        writer.endEntity(); //Flow
                    }
                }

                // Each exception chain is written as nested Exception elements opened in one loop
                // and closed in a second loop of the same length.
                if (policy.DataTypeRestrictions.Exceptions.IsBlocking(timeSpan) == false)
                {
                    for (ExceptionEntry ee : session.Exceptions)                        
                    {
                        // Nested inner exceptions, at most 10 levels deep
                        ExceptionEntry item = ee;
                        int count = 0;
                        // count++ < 10 lets counts 0 through 9 pass, so at most 10 levels are
                        // opened, the stack trace being passed as element text.
                        while (item != null && count++ < 10)
                        {
                            XmlUtil.WriteStartElement(writer,"Exception",
                                "time", Long.toString(item.Time.getTicks()),
                                "type", item.Type,
                                "message", item.Message,
                                "info", item.ExtraInfo,
                                item.StackTrace);
                            item = item.InnerException;
                        }

                        // Walking the chain again with the same cap closes exactly as many
                        // elements as were opened, keeping the output balanced even when a chain
                        // is longer than 10.
                        item = ee;
                        count = 0;
                        while (item != null && count++ < 10)
                        {
                            writer.endEntity();
                            item = item.InnerException;
                        }
                    }
                }

                // Internal analytics are written last inside the session, before it is closed.
                session.InternalAnalytics.SaveToXml(writer);
                writer.endEntity(); //Write Session
            }
        }
        
        // Closes the Stats element, which is opened even when no sessions are written.
        writer.endEntity();

    }       
}
