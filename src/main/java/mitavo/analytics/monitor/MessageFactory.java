/*
 * Builds the statistics upload message as XML bytes, cutting the data back step by step until it
 * fits the policy's payload limit. BuildStatisticsMessage runs the loop. For each storage level it
 * trims the statistics in place, then writes, in this order, the Monitor header (WriteStart, with
 * optional Cookie, Product and OSInfo elements), the serialized statistics, and the closing
 * WriteEnd. A MessageContent is filled while the header is written, so the returned MessagePayload
 * carries both the bytes and those header values. Failures are logged and yield null rather than
 * an exception.
 */
package mitavo.analytics.monitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import mitavo.analytics.monitor.ModelXmlSerializer.StorageLevel;

class MessageFactory implements IMessageFactory {
	private final ILogAnalyticsMonitor m_log;
	private final OSInfoObject m_osInfo;
	static final int MessageFactoryVersion = 4;
	/**
	 * Trim levels tried in order, from least to most data removed; BuildStatisticsMessage stops at
	 * the first level whose output fits.
	 */
	private final StorageLevel[] m_storageLevels;
	private static final String MonitorBuild = "3.2.40";
	private final UUID m_productId;
	/**
	 * Created on first use by FormatDoubles and then shared by every instance.
	 */
	private static DecimalFormat s_numberFormatter;

	public MessageFactory(UUID productId, ILogAnalyticsMonitor log,
			OSInfoObject osInfo) {
		m_productId = productId;
		m_log = Guard.isNotNull(log, "log");
		m_osInfo = Guard.isNotNull(osInfo, "osInfo");
		m_storageLevels = new StorageLevel[4];
		m_storageLevels[0] = StorageLevel.All;
		m_storageLevels[1] = StorageLevel.CurrentSession;
		m_storageLevels[2] = StorageLevel.CurrentSessionDivided;
		m_storageLevels[3] = StorageLevel.CurrentSessionEmpty;
	}

	/**
	 * Formats a coordinate with '.' as the decimal separator and no grouping, whatever the default
	 * locale, so 1234.5 becomes "1234.5" rather than "1.234,5". Returns null for zero, NaN and
	 * infinite values, and callers pass that null on as the attribute value.
	 */
	private static String FormatDoubles(double value) {
		if (s_numberFormatter == null) {
			final DecimalFormatSymbols symbols = new DecimalFormatSymbols(
					Locale.getDefault());
			symbols.setDecimalSeparator('.');

			s_numberFormatter = new DecimalFormat();
			s_numberFormatter.setGroupingUsed(false);
			s_numberFormatter.setDecimalFormatSymbols(symbols);
		}

		if (Double.isInfinite(value) || Double.isNaN(value)
				|| value == Double.NEGATIVE_INFINITY
				|| value == Double.POSITIVE_INFINITY || value == 0) {
			return null;
		}

		return s_numberFormatter.format(value);
	}

	@Override
	public MessagePayload BuildStatisticsMessage(MessageContext context) {
		final TimeSpan uptime = Timing.Uptime();
		final Calendar utcNow = Timing.Now();

		final StatisticsData statistics = context.Statistics;
		final MonitorPolicy policy = context.Policy;
		// The limit is in kilobytes but is compared against a byte count below, so a value of 64
		// allows up to 65536 bytes.
		final int maxMessageSize = context.Policy.SettingsRestrictions.MaxDataPayloadSizeKB
				.Value();

		// We try to serialize all data to see
		// if it fits inside the allowed message size. If it
		// does not, we try again with steadily less and
		// less data - first we remove all sessions except the
		// current one, then we remove half of the current session's
		// exceptions and feature values, and finally we clear its
		// exceptions, feature values and features.
		// If the final result is still not reasonable, then
		// we do nothing and try again the next interval.
		int payloadSize = 0;
		MessagePayload result = null;
		try {
			// Trimming changes statistics.Statistics in place. Each level therefore starts from
			// what the previous level left, and the caller's statistics stay trimmed after this
			// method returns.
			for (int i = 0; i < m_storageLevels.length; i++) {
				StorageLevel storage = m_storageLevels[i];
				MessageFactory.TrimStatistics(statistics.Statistics, storage);

				final ByteArrayOutputStream stream = new ByteArrayOutputStream();
				try {
					// A fresh MessageContent for each attempt, so only the header values of the
					// attempt that fits reach the payload.
					MessageContent content = new MessageContent();
					final XmlWriter xmlWriter = XmlUtil.CreateXmlWriter(stream);
					MessageFactory.WriteStart(xmlWriter, m_productId, policy,
							m_osInfo, statistics.IsForceSync, content);

					// Always passes StorageLevel.All, because TrimStatistics has already reduced
					// the data itself.
					ModelXmlSerializer.Serialize(xmlWriter,
							statistics.Statistics, utcNow, uptime,
							ModelXmlSerializer.SerializationTarget.Server,
							policy, StorageLevel.All);

					MessageFactory.WriteEnd(xmlWriter);
					xmlWriter.close();

					final byte[] data = stream.toByteArray();
					payloadSize = data.length;

					if (payloadSize <= maxMessageSize * 1024) {
						result = new MessagePayload(data, content);
						break;
					}
				} finally {
					stream.close();
				}
			}

			// Reached with result still null only when every level was too large; payloadSize then
			// holds the size of the last, most trimmed attempt.
			if (result == null) {
				m_log.logMessage(String
						.format("Unable to serialize message within payload size constraints (%d > %d). Unable to send data at this time",
								payloadSize, maxMessageSize * 1024));
			}
		} catch (Throwable e) {
			// Any error, including one from serialization, is only logged. result is set just
			// before leaving the loop, so the caller gets null here.
			m_log.logError("Failed to construct message for statistical information: "
					+ e.getMessage());
		}

		return result;
	}

	/**
	 * Applies one trim level. All leaves stats unchanged; CurrentSession drops every session
	 * except CurrentSession; CurrentSessionDivided cuts the current session's exceptions and
	 * feature values to their first half; CurrentSessionEmpty clears its exceptions, feature
	 * values and features. The last two do nothing when there is no current session.
	 */
	private static void TrimStatistics(Statistics stats, StorageLevel storage) {
		if (storage == StorageLevel.All) {
			return;
		} else if (storage == StorageLevel.CurrentSession) {
			// Sessions are collected first and removed afterwards, so the list is not changed
			// while it is being iterated.
			final List<Session> sessionsToRemove = new ArrayList<Session>();
			for (Session session : stats.Sessions) {
				if (session != stats.CurrentSession)
					sessionsToRemove.add(session);
			}

			stats.Sessions.removeAll(sessionsToRemove);

		} else if (storage == StorageLevel.CurrentSessionDivided) {
			if (stats.CurrentSession != null) {
				MessageFactory.RemoveHalf(stats.CurrentSession.Exceptions);
				MessageFactory
						.RemoveHalf(stats.CurrentSession.FeatureValues);
			}

		} else if (storage == StorageLevel.CurrentSessionEmpty) {
			if (stats.CurrentSession != null) {
				stats.CurrentSession.Exceptions.clear();
				stats.CurrentSession.FeatureValues.clear();
				stats.CurrentSession.Features.clear();
			}
		}
	}

	/**
	 * Keeps the first size/2 elements and removes the rest from the end. With 5 elements start is
	 * 2, so three are removed and two remain; a single-element list becomes empty.
	 */
	static <T> void RemoveHalf(List<T> list) {
		int start = list.size() / 2;

		while (start < list.size() && list.size() > 0) {
			list.remove(list.size() - 1);
		}
	}

	/**
	 * Pairs with the Monitor start element that WriteStart writes and leaves open.
	 */
	private static void WriteEnd(XmlWriter xmlWriter) throws IOException {
		xmlWriter.endEntity();
	}

	/**
	 * Writes an OSInfo element with a nested Java element, then ends OSInfo. The locale is
	 * Language alone when Country is empty, otherwise the two joined by a dash ("en" and "US" give
	 * "en-US"), and it is used for both lcUI and lc. Zero processor count, memory, DPI or screen
	 * count, or a zero screen dimension, become null; a 1080 by 1920 screen is written as
	 * "1080x1920".
	 */
	private static void WriteOSInfo(XmlWriter writer, MonitorPolicy policy,
			OSInfoObject osInfo) throws Throwable {
		String lc;
		if (StringUtil.IsNullOrEmpty(osInfo.Country))
			lc = osInfo.Language;
		else
			lc = osInfo.Language + "-" + osInfo.Country;
		String latitude = null;
		String longitude = null;
		// Coordinates are formatted only when a non-empty location exists; otherwise lat and long
		// stay null.
		if (policy.RuntimeStatus.Location != null
				&& !policy.RuntimeStatus.Location.IsEmpty()) {
			latitude = MessageFactory.FormatDoubles(policy.RuntimeStatus.Location.getLatitude());
			longitude = MessageFactory.FormatDoubles(policy.RuntimeStatus.Location.getLongitude());
		}

		XmlUtil.WriteStartElement(
				writer,
				"OSInfo",
				"arch",
				osInfo.Architecture,
				"numOfProc",
				osInfo.NumberOfProcessors == 0 ? null : Integer
						.toString(osInfo.NumberOfProcessors),
				"lcUI",
				lc,
				"lc",
				lc,
				"totMem",
				osInfo.TotalMemory == 0 ? null : Long
						.toString(osInfo.TotalMemory),
				"screenRes",
				((osInfo.ScreenResWidth == 0) || (osInfo.ScreenResHeight == 0)) ? null
						: (osInfo.ScreenResWidth + "x" + osInfo.ScreenResHeight),
						"dpi",
						osInfo.DPI == 0 ? null : Integer.toString(osInfo.DPI),
								"numScreens",
								osInfo.NumberOfScreens == 0 ? null : Integer
										.toString(osInfo.NumberOfScreens),
										"lat", latitude, "long", longitude);

		XmlUtil.WriteFullElement(writer, "Java", "osVer", osInfo.OSVersion,
				"platform", osInfo.Platform, "jVer", osInfo.JavaVersion,
				"jVend", osInfo.JavaVendor, "jVmVer", osInfo.JVMVersion,
				"jVmVend", osInfo.JVMVendor, "kVer", osInfo.KernelVersion,
				"model", osInfo.Model, "manufacturer", osInfo.Manufacturer);

		writer.endEntity();
	}

	/**
	 * Starts the XML document and opens the Monitor root, leaving it open for the serialized
	 * statistics and WriteEnd. Each header value written is also copied into mc. OSInfo is added
	 * only when osInfo is given and the policy says it has not been sent yet; this method does not
	 * change that flag.
	 */
	static void WriteStart(XmlWriter writer, UUID productId,
			MonitorPolicy policy, OSInfoObject osInfo, boolean isForcedSync,
			MessageContent mc) throws Throwable {
		writer.writeStartDocument();
		// localTime and utcTime come from the same instant. utcTime subtracts the default zone's
		// offset at that instant, so at an offset of one hour, 3,600,000 ms is taken off before
		// the conversion to ticks.
		final long time = Timing.Now().getTimeInMillis();
		XmlUtil.WriteStartElement(
				writer,
				"Monitor",
				"type",
				"android",
				"ver",
				Integer.toString(MessageFactoryVersion),
				"localTime",
				Long.toString(TimeConverter.millisecondsToTimeTicks(time)),
				"utcTime",
				Long.toString(TimeConverter.millisecondsToTimeTicks(time
						- TimeZone.getDefault().getOffset(time))),
				"build",
				MonitorBuild,
				"forced",
				isForcedSync ? "1" : null,
				"mode",
				policy.RuntimeStatus.TestMode ? "test" : null);

		mc.ProtocolVersion = MessageFactoryVersion;
		mc.MonitorType = "android";
		mc.Build = new Version(MonitorBuild);
		mc.IsTestMode = policy.RuntimeStatus.TestMode;
		// A null policy cookie becomes an empty string, and an empty cookie is not written as an
		// element.
		mc.Cookie = (policy.Info.Cookie == null) ? "" : policy.Info.Cookie;

		if (!StringUtil.IsNullOrEmpty(mc.Cookie)) {
			XmlUtil.WriteFullElement(writer, "Cookie", mc.Cookie);
		}

		XmlUtil.WriteFullElement(writer, "Product", "id", productId.toString(),
				"ver",
				policy.RuntimeStatus.CurrentApplicationVersion.toString(),
				"setId",
				Integer.toString(policy.SettingsRestrictions.SettingsVersion),
				"resId",
				Integer.toString(policy.DataTypeRestrictions.RestrictionVersion));

		mc.ProductID = productId;
		mc.ApplicationVersion = policy.RuntimeStatus.CurrentApplicationVersion
				.toString();
		mc.MonitorSettingsID = policy.SettingsRestrictions.SettingsVersion;
		mc.RestrictionID = policy.DataTypeRestrictions.RestrictionVersion;

		if (osInfo != null && !policy.RuntimeStatus.HasSentOSInfo) {
			MessageFactory.WriteOSInfo(writer, policy, osInfo);
		}
	}

	@Override
	public int getMessageFactoryVersion() {
		return MessageFactoryVersion;
	}
}
