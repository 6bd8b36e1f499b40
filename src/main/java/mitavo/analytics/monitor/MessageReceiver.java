/*
 * Turns a server's XML reply to a sent message into a SendMessageResult, and applies any
 * instructions in it to the shared MonitorPolicy. ParseResponse checks the Response root and its
 * protocol version, then reads the Redirecting, Blocking, Cookie, Restriction and SettingsChange
 * elements, each of which changes policy fields. If any flagged change happened, the policy's
 * changed event is raised once. The helper methods turn attribute strings into settings values or
 * blocking times. Any exception while parsing, including a malformed number, becomes a Failure
 * result with a short extract of the reply.
 */
package mitavo.analytics.monitor;

import java.io.ByteArrayInputStream;
import java.net.URI;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class MessageReceiver implements IMessageReceiver {
	private final ILogAnalyticsMonitor m_log;
	private final int m_messageFactoryVersion;
	private MonitorPolicy m_policy;
	/**
	 * Attribute value, matched ignoring case, that resets a setting instead of giving it a number.
	 */
	private final static String RESET_TOKEN = "#reset#";

	MessageReceiver(int messageFactoryVersion, ILogAnalyticsMonitor log,
			MonitorPolicy policy) {
		m_messageFactoryVersion = messageFactoryVersion;
		m_log = log;
		m_policy = Guard.isNotNull(policy, "policy");
	}

	/**
	 * Builds a failed result that does not ask for a resend.
	 */
	private SendMessageResult Failure(String message) {
		SendMessageResult smr = new SendMessageResult();
		smr.Message = message;
		smr.Result = SendResult.Failure;
		smr.ShouldResend = false;

		return smr;
	}

	/**
	 * Resets the setting when given the reset token, otherwise stores the parsed integer. A
	 * non-numeric value throws NumberFormatException, which ParseResponse catches.
	 */
	private static void FromAttributeInt(String attributeValue,
			SettingsValue<Integer> value) {
		if (attributeValue.equalsIgnoreCase(RESET_TOKEN)) {
			value.Reset();
		} else {
			value.SetValue(Integer.parseInt(attributeValue));
		}
	}

	/**
	 * Values arrive in minutes: "5" is multiplied to 300, passed to TimeSpan.FromSeconds, and
	 * stored as the result of getMilliSeconds.
	 */
	private static void FromAttributeTimeSpan(String attributeValue,
			SettingsValue<Long> value) {
		if (attributeValue.equalsIgnoreCase(RESET_TOKEN)) {
			value.Reset();
		} else {
			long milliseconds = TimeSpan
					.FromSeconds((int) Long.parseLong(attributeValue) * 60)
					.getMilliSeconds();
			value.SetValue(milliseconds);
		}
	}

	/**
	 * Because the restriction is cleared first, one whose minutes attribute is absent or empty
	 * ends with no blocking. When the attribute is present, the mask is read from the attribute of
	 * the same name with a "Type" suffix, e.g. "SessionType". If that is missing or not a number,
	 * parseInt throws and the whole response is treated as unparsable.
	 */
	private void UpdateBlockingRestrictions(Element element,
			String attributeName, BlockingRestriction br) {
		// This is needed to be able to clear existing restrictions
		br.Clear();

		final String valueStr = element.getAttribute(attributeName);
		if (!StringUtil.IsNullOrEmpty(valueStr)) {
			// Blocking starts from the current uptime, with the duration given in minutes and
			// converted to seconds.
			final TimeSpan monitorTimeSpan = Timing.Uptime();
			final TimeSpan blockingTimeSpan = TimeSpan
					.FromSeconds(Integer.parseInt(valueStr) * 60);
			final int blockingTypeMask = Integer.parseInt(element
					.getAttribute(attributeName + "Type"));

			br.SetBlockingTime(monitorTimeSpan, blockingTimeSpan,
					blockingTypeMask);
		}
	}

	@Override
	public SendMessageResult ParseResponse(MessageResponse response) {

		SendMessageResult smr;
		String message = null;
		SendMessageResult result;
		boolean shouldResend = false;
		boolean policyUpdated;

		// A null response or an empty payload fails at once, without touching the policy.
		if (response == null || StringUtil.IsNullOrEmpty(response.ResponsePayload)) {
			smr = new SendMessageResult();
			smr.Result = SendResult.Failure;
			smr.Message = "Empty response from server";
			smr.ShouldResend = false;
			return smr;
		}

		ByteArrayInputStream stream = null;
		try {
			// Creating a XPath to extract values from the response
			stream = new ByteArrayInputStream(response.ResponsePayload.getBytes());
			final XmlReader reader = new XmlReader(stream);

			// Check status. If there is no root node, the server must have provided a
			// totally wrong response, so skip operation.
			final Element monitorNode = reader.GetElement("/Response");
			if (monitorNode == null) {
				smr = Failure("Missing root node");
				return smr;
			}

			final String statusStr = monitorNode.getAttribute("status");
			// A non-success status does not stop processing: the policy instructions below are
			// still applied, and the server's message is kept for the result.
			boolean success = statusStr.equalsIgnoreCase("success");
			if (!success) {
				message = monitorNode.getAttribute("message");
			}

			// Check version of response
			final String versionStr = monitorNode.getAttribute("ver");
			final int[] versionParsed = new int[1];
			// Only a version that parses and differs rejects the response; a missing or
			// non-numeric ver attribute passes this check.
			if (Parser.tryParseInt(versionStr, versionParsed)
					&& versionParsed[0] != m_messageFactoryVersion) {
				smr = Failure(String
						.format("Server responded with wrong version: expected %s but got %s",
								Integer.toString(m_messageFactoryVersion),
								(StringUtil.IsNullOrEmpty(versionStr)) ? "nothing"
										: versionStr));
				return smr;
			}

			// Parsing child nodes
			// ***************************************************
			policyUpdated = false;
			final Element redirectingNode = reader.GetElement("//Redirecting");
			if (redirectingNode != null) {
				final String uri = redirectingNode.getAttribute("uri");
				// An empty uri attribute clears the alternative address. Either way, the message
				// is marked for resending.
				m_policy.Info.AlternativeUri = (!StringUtil.IsNullOrEmpty(uri)) ? new URI(
						uri) : null;
				shouldResend = true;
				policyUpdated = true;
			}

			final Element blockingNode = reader.GetElement("//Blocking");
			// Sets only the top-level transmission blocking and leaves policyUpdated as it is, so
			// this element alone raises no changed event.
			if (blockingNode != null) {
				final String valueStr = blockingNode
						.getAttribute("inMinutes");
				if (!StringUtil.IsNullOrEmpty(valueStr)) {
					final TimeSpan monitorTimeSpan = Timing.Uptime();
					final TimeSpan blockingTimeSpan = TimeSpan
							.FromSeconds(Integer.parseInt(valueStr) * 60);
					// The top-level Blocking element always uses BLOCKINGTYPE_OTHER, while
					// restriction blocking reads its mask from the response.
					final int blockingTypeMask = BlockingRestriction.BLOCKINGTYPE_OTHER;

					m_policy.TransmissionBlocking.SetBlockingTime(
							monitorTimeSpan, blockingTimeSpan,
							blockingTypeMask);
				}
			}

			final Element cookieNode = reader.GetElement("//Cookie");
			if (cookieNode != null) {
				// The element's text replaces the stored cookie even when it is empty; WriteStart
				// later leaves out an empty cookie.
				m_policy.Info.Cookie = cookieNode.getTextContent();
				policyUpdated = true;
			}

			final Element restrictionNode = reader.GetElement("//Restriction");
			int restrictionVersion;
			// Restrictions are applied only for an id higher than the stored one, so with 3
			// stored, a reply carrying id 3 changes nothing. All five restriction kinds are then
			// rewritten together, each cleared first.
			if (restrictionNode != null) {
				restrictionVersion = Integer.parseInt(restrictionNode
						.getAttribute("id"));
				if (restrictionVersion > m_policy.DataTypeRestrictions.RestrictionVersion) {
					m_policy.DataTypeRestrictions.RestrictionVersion = restrictionVersion;
					UpdateBlockingRestrictions(restrictionNode, "Session",
							m_policy.DataTypeRestrictions.Sessions);
					UpdateBlockingRestrictions(restrictionNode,
							"Exception",
							m_policy.DataTypeRestrictions.Exceptions);
					UpdateBlockingRestrictions(restrictionNode,
							"FeatureTiming",
							m_policy.DataTypeRestrictions.FeatureTiming);
					UpdateBlockingRestrictions(restrictionNode,
							"FeatureValue",
							m_policy.DataTypeRestrictions.FeatureValues);
					UpdateBlockingRestrictions(restrictionNode,
							"Feature",
							m_policy.DataTypeRestrictions.FeatureUsages);
					policyUpdated = true;
				}
			}

			final NodeList settingsChangeNodeSet = reader
					.GetNodeSet("//SettingsChange");
			if (settingsChangeNodeSet != null) {
				for (int i = 0; i < settingsChangeNodeSet
						.getLength(); i++) {
					final Element node = (Element) settingsChangeNodeSet
							.item(i);
					final int id = Integer.parseInt(node
							.getAttribute("id"));
					// SettingsVersion is raised before the value is applied, so nodes are honoured
					// only in rising id order: with ids 5 then 4 in one reply, 4 is skipped. A
					// node that passes this check raises the version and marks the policy updated,
					// even when its value or name is empty or its name matches none of the
					// settings below.
					if (id > m_policy.SettingsRestrictions.SettingsVersion) {
						m_policy.SettingsRestrictions.SettingsVersion = id;
						final String value = node
								.getAttribute("value");
						final String name = node
								.getAttribute("name");
						final SettingsRestrictions sr = m_policy.SettingsRestrictions;

						if (!StringUtil.IsNullOrEmpty(value)) {
							if (StringUtil.IsNullOrEmpty(name)) {
								policyUpdated = true;
								continue;
							}

							// Names are compared case-sensitively. The two interval settings,
							// AutoSendInterval and RetrySendInterval, take minutes; the rest take
							// plain integers.
							if (name.equals("AutoSendInterval")) {
								FromAttributeTimeSpan(value,
										sr.AutoSendInterval);
							}
							if (name.equals("MaxBandwidthUsagePerDayInKB")) {
								FromAttributeInt(
										value,
										sr.MaxBandwidthUsagePerDayInKB);
							}
							if (name.equals("MaxExceptionExtraInfo")) {
								FromAttributeInt(value,
										sr.MaxExceptionExtraInfo);
							}
							if (name.equals("MaxExceptionMessage")) {
								FromAttributeInt(value,
										sr.MaxExceptionMessage);
							}
							if (name
									.equals("MaxExceptionStackTrace")) {
								FromAttributeInt(value,
										sr.MaxExceptionStackTrace);
							}
							if (name.equals("MaxNestedExceptions")) {
								FromAttributeInt(value,
										sr.MaxNestedExceptions);
							}
							if (name.equals("MaxFeatureIdSize")) {
								FromAttributeInt(value,
										sr.MaxFeatureIdSize);
							}
							if (name
									.equals("MaxInstallationProperties")) {
								FromAttributeInt(value,
										sr.MaxInstallationProperties);
							}
							if (name
									.equals("MaxInstallationPropertyKeySize")) {
								FromAttributeInt(value,
										sr.MaxInstallationPropertyKeySize);
							}
							if (name
									.equals("MaxInstallationSettingsHashMapToStore")) {
								FromAttributeInt(value,
										sr.MaxInstallationSettingsHashMapToStore);
							}
							if (name.equals("MaxMessageAttempts")) {
								FromAttributeInt(value,
										sr.MaxMessageAttempts);
							}
							if (name
									.equals("MaxSessionExceptions")) {
								FromAttributeInt(value,
										sr.MaxSessionExceptions);
							}
							if (name
									.equals("MaxSessionFeatureValues")) {
								FromAttributeInt(value,
										sr.MaxSessionFeatureValues);
							}
							if (name.equals("MaxSessions")) {
								FromAttributeInt(value, sr.MaxSessions);
							}
							if (name.equals("MaxStorageSizeInKB")) {
								FromAttributeInt(value,
										sr.MaxStorageSizeInKB);
							}
							if (name
									.equals("MaxInstallationIDSize")) {
								FromAttributeInt(value,
										sr.MaxInstallationIDSize);
							}
							if (name.equals("RetrySendInterval")) {
								FromAttributeTimeSpan(value,
										sr.RetrySendInterval);
							}
							if (name
									.equals("MinSecondsBetweenForceSync")) {
								FromAttributeInt(value,
										sr.MinSecondsBetweenForceSync);
							}
							if (name.equals("MaxDataPayloadSizeKB")) {
								FromAttributeInt(value,
										sr.MaxDataPayloadSizeKB);
							}
							if (name.equals("MaxFlowNameLength")) {
								FromAttributeInt(value,
										sr.MaxFlowNameLength);
							}
							if (name
									.equals("MaxWaypointNameLength")) {
								FromAttributeInt(value,
										sr.MaxWaypointNameLength);
							}
							if (name.equals("MaxLicenseIDSize")) {
								FromAttributeInt(value,
										sr.MaxLicenseIDSize);
							}
							if (name.equals("MaxLicenseTypeSize")) {
								FromAttributeInt(value,
										sr.MaxLicenseTypeSize);
							}
							if (name
									.equals("MaxNumberOfLicenseInfos")) {
								FromAttributeInt(value,
										sr.MaxNumberOfLicenseInfos);
							}
							if (name.equals("MaxFlowQueueLength")) {
								FromAttributeInt(value,
										sr.MaxFlowQueueLength);
							}
							if (name.equals("MaxFlowsInSession")) {
								FromAttributeInt(value,
										sr.MaxFlowsInSession);
							}
							if (name.equals("MaxGoalsInFlow")) {
								FromAttributeInt(value,
										sr.MaxGoalsInFlow);
							}
							if (name.equals("MaxTransitionsInFlow")) {
								FromAttributeInt(value,
										sr.MaxTransitionsInFlow);
							}
						}
						policyUpdated = true;
					}
				}
			}

			// Fires once per response, after all updates are done.
			if (policyUpdated) {
				m_policy.RaiseChangedEvent();
			}

			// ***************************************************
			smr = new SendMessageResult();
			smr.Message = message;
			smr.Result = (success) ? SendResult.Success : SendResult.Failure;
			smr.ShouldResend = shouldResend;

			result = smr;
		} catch (Exception ex) {
			// The log gets the payload length, an extract limited to 100, and the exception
			// message; the returned result carries the same text without the exception message.
			int responseLength = 0;
			if (response != null
					&& response.ResponsePayload != null) {
				responseLength = response.ResponsePayload
						.length();
			}

			String responseText = StringUtil
					.GetStringExtract(
							(response != null) ? response.ResponsePayload
									: "", 100);
			m_log.logError(String
					.format("Failed to parse the incoming payload (%d characters, '%s'). Error message is %s",
							responseLength, responseText,
							ex.getMessage()));
			smr = new SendMessageResult();
			smr.Result = SendResult.Failure;
			smr.Message = String
					.format("Failed to parse the incoming payload (%d characters, '%s')."
							, responseLength, responseText);
			smr.ShouldResend = false;

			result = smr;
		} finally {
			// Closing is best effort, so an error on close cannot replace the result already
			// built.
			if (stream != null) {
				try {
					stream.close();
				} catch (Throwable t) {
					// Ignore error on close()
				}
			}
		}

		return result;
	}
}
