/*
 * Callback reporting a call id with its state. Each state carries an int code, and fromValue maps
 * a code back to its state or returns null for an unknown code.
 */
package sip.client;

import java.util.EventListener;

public interface CallStatusListener extends EventListener {
	
	public enum CallState {
		NONE(0), ACTIVE(1), LOCAL_HOLD(2), REMOTE_HOLD(3), ERROR(4);

		private int value;

		private CallState(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		public static CallState fromValue(int value) {
			for (CallState state : values()) {
				if (state.getValue() == value)
					return state;
			}
			return null;
		}
	}

	public void onCallStatus(int callId, CallState state);

}
