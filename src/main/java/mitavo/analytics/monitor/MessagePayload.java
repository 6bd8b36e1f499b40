/*
 * Pairs serialized message bytes with the MessageContent describing their header.
 */
package mitavo.analytics.monitor;

class MessagePayload {
	final byte[] Data;
	final MessageContent Content;

	public MessagePayload(byte[] data, MessageContent content) {
		Data = data;
		Content = content;
	}
}
