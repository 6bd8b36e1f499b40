/*
 * Converts a MonitorPolicy to and from XML. Serialize writes a Policy element holding Info, Data
 * (with five blocking children), Transmission and Settings, and Deserialize finds the same
 * elements by path and copies their attributes back onto the policy. Blocking windows are held in
 * memory as uptime offsets but stored as Unix milliseconds, so both directions take the current
 * UTC time and the uptime to convert between the two. Attribute reads go through FromAttribute,
 * which skips missing or empty attributes, so absent values leave the policy's existing values in
 * place. A separate Stats element carries the session start count and the restriction version.
 */
package mitavo.analytics.monitor;

import java.net.URI;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class PolicyXmlSerializer
{
	/**
	 * Reads the Stats element. A missing element or attribute leaves the field unchanged, while a
	 * non-numeric value makes Integer.parseInt throw after any earlier attribute has already been
	 * applied.
	 */
	static void DeserializeStatistics(XmlReader xmlReader, final MonitorPolicy pol) throws Exception
	{
		Node node = xmlReader.GetNode("//Stats");

		if (node != null)
		{
			// startCount sets SessionStartCount, which SerializeStatistics writes back out.
			FromAttribute(node, "startCount", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					pol.RuntimeStatus.SessionStartCount = Integer.parseInt(val);					
				}
			});

			// resId writes the same RestrictionVersion field as the Data element's version
			// attribute, so whichever of the two is read last wins.
			FromAttribute(node, "resId", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					pol.DataTypeRestrictions.RestrictionVersion = Integer.parseInt(val);					
				}
			});
		}
	}

	/**
	 * Writes Stats with both values always present; the endEntity call pairs with the
	 * WriteStartElement just before it.
	 */
	static void SerializeStatistics(XmlWriter xmlWriter, MonitorPolicy pol) throws Exception
	{
		XmlUtil.WriteStartElement(xmlWriter, "Stats", "startCount", Integer.toString(pol.RuntimeStatus.SessionStartCount), "resId", Integer.toString(pol.DataTypeRestrictions.RestrictionVersion));
		xmlWriter.endEntity();
	}

	/**
	 * nowUtc and uptime must describe the same moment, because ReadBlockingRestriction uses their
	 * difference to turn stored Unix times into uptime offsets. A parse failure throws and leaves
	 * the policy partly updated.
	 */
	static void Deserialize(XmlReader xmlReader, final MonitorPolicy pol, final Calendar nowUtc, final TimeSpan uptime) throws Exception
	{
		Node infoNode = xmlReader.GetNode("//Info");

		if (infoNode != null)
		{
			final MonitorInfo monitorInfo = pol.Info;

			FromAttribute(infoNode, "alturi", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					// new URI throws URISyntaxException on a malformed value.
					monitorInfo.AlternativeUri = new URI(val);					
				}
			});

			FromAttribute(infoNode, "cookie", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					monitorInfo.Cookie = val;					
				}
			});

			FromAttribute(infoNode, "localid", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					monitorInfo.LocalIdentifier = val;					
				}
			});
		}

		Node dataNode = xmlReader.GetNode("//Data");

		if (dataNode != null)
		{
			final DataTypeRestrictions rest = pol.DataTypeRestrictions;
			// Uses the returning overload here rather than a handler; a missing version keeps the
			// current value.
			String strval = FromAttribute(dataNode, "version");

			if (strval != null)
			{
				rest.RestrictionVersion = Integer.parseInt(strval);
			}

			// Each missing child node is passed as null, which ReadBlockingRestriction ignores.
			ReadBlockingRestriction(xmlReader.GetNode("//Data/Sessions"), nowUtc, uptime, rest.Sessions);

			ReadBlockingRestriction(xmlReader.GetNode("//Data/Exceptions"), nowUtc, uptime, rest.Exceptions);

			ReadBlockingRestriction(xmlReader.GetNode("//Data/FeatureUsages"), nowUtc, uptime, rest.FeatureUsages);

			ReadBlockingRestriction(xmlReader.GetNode("//Data/FeatureValues"), nowUtc, uptime, rest.FeatureValues);

			ReadBlockingRestriction(xmlReader.GetNode("//Data/FeatureTiming"), nowUtc, uptime, rest.FeatureTiming);
		}

		Node transNode = xmlReader.GetNode("//Transmission");

		// Transmission is read without a null check here because ReadBlockingRestriction handles a
		// null node itself.
		ReadBlockingRestriction(transNode, nowUtc, uptime, pol.TransmissionBlocking);

		Node settNode = xmlReader.GetNode("//Settings");

		if (settNode != null)
		{
			// Each Settings attribute overrides one SettingsValue only when present. Serialize
			// writes just the values that differ from their defaults, so an absent attribute
			// leaves whatever value the policy already holds.
			final SettingsRestrictions rest = pol.SettingsRestrictions;

			FromAttribute(settNode, "version", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.SettingsVersion = Integer.parseInt(val);					
				}
			});

			FromAttribute(settNode, "maxStackTrace", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxExceptionStackTrace.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxExceptionExtraInfo", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxExceptionExtraInfo.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxExceptionMessage", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxExceptionMessage.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxNestedExceptions", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxNestedExceptions.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxFeatureIdSize", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxFeatureIdSize.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxSessions", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxSessions.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxSessionExceptions", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxSessionExceptions.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxSessionFeatureValues", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxSessionFeatureValues.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxInstallationPropertyKeySize", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxInstallationPropertyKeySize.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxInstallationProperties", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxInstallationProperties.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxInstallationSettingsHashMapToStore", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxInstallationSettingsHashMapToStore.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxStorageSizeInKB", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxStorageSizeInKB.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxInstallationIDSize", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxInstallationIDSize.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxMessageAttempts", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxMessageAttempts.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "retrySendInterval", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					// retrySendInterval and autoSendInterval are parsed as long, matching
					// WriteSettingsChangeLong; every other setting is an int.
					rest.RetrySendInterval.SetValue(Long.parseLong(val));					
				}
			});

			FromAttribute(settNode, "autoSendInterval", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.AutoSendInterval.SetValue(Long.parseLong(val));					
				}
			});

			FromAttribute(settNode, "maxBandwidthUsagePerDayInKB", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxBandwidthUsagePerDayInKB.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "minSecondsBetweenForceSync", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MinSecondsBetweenForceSync.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxDataPayloadSizeKB", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxDataPayloadSizeKB.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxFlowNameLength", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxFlowNameLength.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxWaypointNameLength", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxWaypointNameLength.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxLicenseIDSize", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxLicenseIDSize.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxLicenseTypeSize", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxLicenseTypeSize.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxDataPayloadSizeKB", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxDataPayloadSizeKB.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxNumberOfLicenseInfos", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxNumberOfLicenseInfos.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxFlowQueueLength", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxFlowQueueLength.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxFlowsInSession", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxFlowsInSession.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxGoalsInFlow", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxGoalsInFlow.SetValue(Integer.parseInt(val));					
				}
			});

			FromAttribute(settNode, "maxTransitionsInFlow", new StringHandler() {
				
				@Override
				public void Handle(String val) throws Exception {
					rest.MaxTransitionsInFlow.SetValue(Integer.parseInt(val));					
				}
			});
		}
	}

	/**
	 * Returns null both for a non-Element node and for an empty attribute. DOM getAttribute yields
	 * an empty string for a missing attribute, so missing and empty are treated alike.
	 */
	private static String FromAttribute(Node node, String attribName) throws Exception
	{
		if (node instanceof Element)
		{
			Element element = (Element) node;
			String val = element.getAttribute(attribName);

			if (val != null && val.length() > 0)
			{
				return val;
			}
		}

		return null;
	}

	/**
	 * Same lookup as the returning overload, but calls the handler only when a non-empty value
	 * exists, so each field assignment in Deserialize runs only for attributes actually present.
	 */
	private static void FromAttribute(Node node, String attribName, StringHandler action) throws Exception
	{
		if (node instanceof Element)
		{
			Element element = (Element) node;
			String val = element.getAttribute(attribName);

			if (val != null && val.length() > 0)
			{
				action.Handle(val);
			}
		}
	}

	/**
	 * Updates the restriction only when blockstart, blockuntil and blocktype all parse; otherwise
	 * it keeps its current values. Stored times are Unix milliseconds and are mapped to uptime
	 * offsets as uptime + (stored - now).
	 */
	private static void ReadBlockingRestriction(Node node, Calendar now, TimeSpan uptime, BlockingRestriction restriction) throws Exception
	{
		if (node != null)
		{
			String blockStartStr = FromAttribute(node, "blockstart");
			String blockUntilStr = FromAttribute(node, "blockuntil");
			String blockTypeStr = FromAttribute(node, "blocktype");

			// Single-element arrays act as out-parameters for the Parser try methods and are
			// reused for both long values.
			long[] tempLongs = new long[1];
			int[] tempInt = new int[1];

			long blockStartUnixMilliseconds = 0;
			long blockUntilUnixMilliseconds = 0;
			int blockTypeInt = 0;
			boolean blockStartNull = false;
			boolean blockUntilNull = false;
			boolean blockTypeNull = false;

			if (Parser.tryParseLong(blockStartStr, tempLongs))
			{
				blockStartUnixMilliseconds = tempLongs[0];
			}
			else
			{
				blockStartNull = true;
			}

			if (Parser.tryParseLong(blockUntilStr, tempLongs))
			{
				blockUntilUnixMilliseconds = tempLongs[0];
			}
			else
			{
				blockUntilNull = true;
			}

			if (Parser.tryParseInt(blockTypeStr, tempInt))
			{
				blockTypeInt = tempInt[0];
			}
			else
			{
				blockTypeNull = true;
			}

			// Example: now 1,000,000 ms, uptime 5,000 ms and blockuntil 1,060,000 give
			// BlockingUntil = 5,000 + 60,000 = 65,000 ms of uptime. A stored time far enough in
			// the past yields an offset below zero.
			if (!blockStartNull && !blockUntilNull && !blockTypeNull)
			{
				long nowMilliseconds = now.getTimeInMillis();
				TimeSpan blockStart = TimeSpan.Zero;

				// A blockstart of zero or less keeps BlockingStart at TimeSpan.Zero, while
				// blockuntil is converted for any nonzero value, including negatives.
				if (blockStartUnixMilliseconds > 0)
				{
					blockStart = TimeSpan.FromMilliseconds(uptime.getMilliSeconds() + (blockStartUnixMilliseconds - nowMilliseconds));
				}

				TimeSpan blockUntil = TimeSpan.Zero;

				if (blockUntilUnixMilliseconds != 0)
				{
					blockUntil = TimeSpan.FromMilliseconds(uptime.getMilliSeconds() + (blockUntilUnixMilliseconds - nowMilliseconds));
				}

				// All three fields are assigned together only after every value parsed, so one
				// read never leaves a mix of old and new values.
				restriction.BlockingStart = blockStart;
				restriction.BlockingUntil = blockUntil;
				restriction.BlockingType = blockTypeInt;
			}
		}
	}

	/**
	 * now is the process uptime, paired with nowUtc to convert blocking offsets back to Unix
	 * milliseconds. Info, Data, Settings and Policy are each closed by an endEntity call, so the
	 * start and end calls must stay matched in order.
	 */
	static void Serialize(XmlWriter xmlWriter, MonitorPolicy pol, Calendar nowUtc, TimeSpan now) throws Exception
	{
		XmlUtil.WriteStartElement(xmlWriter, "Policy");
		// Passes null for a missing alternative URI and for an empty cookie; localid is passed as
		// it stands.
		XmlUtil.WriteStartElement(xmlWriter, "Info", "alturi", (pol.Info.AlternativeUri == null ? null : pol.Info.AlternativeUri.toString()), "cookie", (!StringUtil.IsNullOrEmpty(pol.Info.Cookie) ? pol.Info.Cookie : null), "localid", pol.Info.LocalIdentifier);
		xmlWriter.endEntity();
		XmlUtil.WriteStartElement(xmlWriter, "Data", "version", Integer.toString(pol.DataTypeRestrictions.RestrictionVersion));
		DataTypeRestrictions rest = pol.DataTypeRestrictions;
		WriteBlockingRestriction(xmlWriter, "Sessions", nowUtc, now, rest.Sessions);
		WriteBlockingRestriction(xmlWriter, "Exceptions", nowUtc, now, rest.Exceptions);
		WriteBlockingRestriction(xmlWriter, "FeatureUsages", nowUtc, now, rest.FeatureUsages);
		WriteBlockingRestriction(xmlWriter, "FeatureValues", nowUtc, now, rest.FeatureValues);
		WriteBlockingRestriction(xmlWriter, "FeatureTiming", nowUtc, now, rest.FeatureTiming);
		// Closes Data after its five blocking children, so Transmission is then written as a
		// sibling directly under Policy.
		xmlWriter.endEntity();
		WriteBlockingRestriction(xmlWriter, "Transmission", nowUtc, now, pol.TransmissionBlocking);
		SettingsRestrictions srest = pol.SettingsRestrictions;
		XmlUtil.WriteStartElement(xmlWriter, "Settings", "version", Integer.toString(srest.SettingsVersion));
		// These attributes land on the Settings element opened above, so they must come before its
		// endEntity and before any child element is written.
		WriteSettingsChangeInt(xmlWriter, "maxStackTrace", srest.MaxExceptionStackTrace);
		WriteSettingsChangeInt(xmlWriter, "maxExceptionExtraInfo", srest.MaxExceptionExtraInfo);
		WriteSettingsChangeInt(xmlWriter, "maxExceptionMessage", srest.MaxExceptionMessage);
		WriteSettingsChangeInt(xmlWriter, "maxNestedExceptions", srest.MaxNestedExceptions);
		WriteSettingsChangeInt(xmlWriter, "maxFeatureIdSize", srest.MaxFeatureIdSize);
		WriteSettingsChangeInt(xmlWriter, "maxSessions", srest.MaxSessions);
		WriteSettingsChangeInt(xmlWriter, "maxSessionExceptions", srest.MaxSessionExceptions);
		WriteSettingsChangeInt(xmlWriter, "maxSessionFeatureValues", srest.MaxSessionFeatureValues);
		WriteSettingsChangeInt(xmlWriter, "maxInstallationPropertyKeySize", srest.MaxInstallationPropertyKeySize);
		WriteSettingsChangeInt(xmlWriter, "maxInstallationProperties", srest.MaxInstallationProperties);
		WriteSettingsChangeInt(xmlWriter, "maxInstallationSettingsHashMapToStore", srest.MaxInstallationSettingsHashMapToStore);
		WriteSettingsChangeInt(xmlWriter, "maxStorageSizeInKB", srest.MaxStorageSizeInKB);
		WriteSettingsChangeInt(xmlWriter, "maxInstallationIDSize", srest.MaxInstallationIDSize);
		WriteSettingsChangeInt(xmlWriter, "maxMessageAttempts", srest.MaxMessageAttempts);
		WriteSettingsChangeLong(xmlWriter, "retrySendInterval", srest.RetrySendInterval);
		WriteSettingsChangeLong(xmlWriter, "autoSendInterval", srest.AutoSendInterval);
		WriteSettingsChangeInt(xmlWriter, "maxBandwidthUsagePerDayInKB", srest.MaxBandwidthUsagePerDayInKB);
		WriteSettingsChangeInt(xmlWriter, "minSecondsBetweenForceSync", srest.MinSecondsBetweenForceSync);
		WriteSettingsChangeInt(xmlWriter, "maxDataPayloadSizeKB", srest.MaxDataPayloadSizeKB);
		WriteSettingsChangeInt(xmlWriter, "maxFlowNameLength", srest.MaxFlowNameLength);
		WriteSettingsChangeInt(xmlWriter, "maxWaypointNameLength", srest.MaxWaypointNameLength);
		WriteSettingsChangeInt(xmlWriter, "maxLicenseIDSize", srest.MaxLicenseIDSize);
		WriteSettingsChangeInt(xmlWriter, "maxLicenseTypeSize", srest.MaxLicenseTypeSize);
		WriteSettingsChangeInt(xmlWriter, "maxNumberOfLicenseInfos", srest.MaxNumberOfLicenseInfos);
		WriteSettingsChangeInt(xmlWriter, "maxFlowQueueLength", srest.MaxFlowQueueLength);
		WriteSettingsChangeInt(xmlWriter, "maxFlowsInSession", srest.MaxFlowsInSession);
		WriteSettingsChangeInt(xmlWriter, "maxGoalsInFlow", srest.MaxGoalsInFlow);
		WriteSettingsChangeInt(xmlWriter, "maxTransitionsInFlow", srest.MaxTransitionsInFlow);
		// The first endEntity closes Settings and the second closes Policy.
		xmlWriter.endEntity();
		xmlWriter.endEntity();
	}

	/**
	 * Writes a restriction only when IsBlocking reports it active at the given uptime. Inactive
	 * windows are left out of the XML, and on reading the policy keeps what it already holds for
	 * them.
	 */
	private static void WriteBlockingRestriction(XmlWriter xmlWriter, String entityName, Calendar nowUTC, TimeSpan uptime, BlockingRestriction restriction) throws Exception
	{
		if (restriction.IsBlocking(uptime))
		{

			// This is the inverse of ReadBlockingRestriction: Unix time = nowUTC + offset -
			// uptime. With offset 65,000, uptime 5,000 and now 1,000,000 it gives 1,060,000. A
			// zero BlockingStart becomes nowUTC - uptime, the wall-clock moment when uptime was
			// zero.
			long bStart = nowUTC.getTimeInMillis() + restriction.BlockingStart.getMilliSeconds() - uptime.getMilliSeconds();
			long bUntil = nowUTC.getTimeInMillis() + restriction.BlockingUntil.getMilliSeconds() - uptime.getMilliSeconds();
			XmlUtil.WriteFullElement(xmlWriter, entityName, "blockstart", Long.toString(bStart), "blockuntil", Long.toString(bUntil), "blocktype", Integer.toString(restriction.BlockingType));
		}
	}

	/**
	 * Writes the value as an attribute of the currently open element only when it differs from its
	 * default.
	 */
	private static void WriteSettingsChangeInt(XmlWriter xmlWriter, String entityName, SettingsValue<Integer> value)
	{
		if (!value.EqualsDefault())
		{
			xmlWriter.writeAttribute(entityName, Integer.toString(value.Value()));
		}
	}

	private static void WriteSettingsChangeLong(XmlWriter xmlWriter, String entityName, SettingsValue<Long> value)
	{
		if (!value.EqualsDefault())
		{
			xmlWriter.writeAttribute(entityName, Long.toString(value.Value()));
		}
	}

	/**
	 * Callback used by FromAttribute so that each attribute's parse and assignment runs only when
	 * the attribute has a value.
	 */
	interface StringHandler
	{
		void Handle(String val) throws Exception;
	}
}
