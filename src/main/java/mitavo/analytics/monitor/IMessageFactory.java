/*
 * Builds the statistics message payload for a given message context and reports the factory's
 * version.
 */
package mitavo.analytics.monitor;

interface IMessageFactory {
    int getMessageFactoryVersion();
    MessagePayload BuildStatisticsMessage(MessageContext context);
}
