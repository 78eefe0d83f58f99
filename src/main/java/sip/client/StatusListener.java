/*
 * Callback for status lines tagged with a MessageType. Each type carries an int code from 1 to 5,
 * and fromValue returns null for any other code.
 */
package sip.client;

import java.util.EventListener;

public interface StatusListener extends EventListener {

	public enum MessageType {
		START(1), INFO(2), WARNING(3), SUCCESS(4), FAIL(5);

		private int value;

		private MessageType(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		public static MessageType fromValue(int value) {
			for (MessageType type : values()) {
				if (type.getValue() == value)
					return type;
			}
			return null;
		}
	}

	public void onStatus(MessageType type, String line);

}
