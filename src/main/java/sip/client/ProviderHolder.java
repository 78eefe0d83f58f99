/*
 * Exposes a ContentProvider; SipConfiguration casts the application context to this interface.
 */
package sip.client;

import android.content.ContentProvider;

public interface ProviderHolder {
    ContentProvider getProvider();
}
