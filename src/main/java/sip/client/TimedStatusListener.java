package sip.client;

/**
 * Delivers a status code with a duration and a long id.
 */
public interface TimedStatusListener {
    void onTimedStatus(int code, int duration, long id);
}
