/*
 * Callback that receives three int values in one call.
 */
package sip.client;

public interface IntTripleListener {
    void onThreeInts(int first, int second, int third);
}
