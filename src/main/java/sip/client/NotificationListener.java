package sip.client;

/**
 * The detailed variant adds a sequence number alongside the id.
 */
public interface NotificationListener {
	void onNotify(int id, String application);
    void onNotifyDetailed(int id, int seq, String application);
}
