/*
 * Android Application that creates the service manager and a DBProvider-backed ContentProvider at
 * startup and destroys the service on termination. Both are exposed through getters, and
 * SipConfiguration reaches the provider through ProviderHolder.
 */
package sip.client;

import android.app.Application;
import android.content.ContentProvider;
import android.os.RemoteException;

import org.welrivel.db.DBProvider;

public class SipApplication extends Application implements ProviderHolder {

    private ContentProvider provider;

    private SipServiceManager service;

    @Override
    public ContentProvider getProvider() {
        return provider;
    }

    public SipServiceManager getService() {
        return service;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = SipServiceManager.getInstance(this);
        provider = new DBProvider(this);
        // The provider is built directly here, so its onCreate is called explicitly before
        // getProvider hands it out.
        provider.onCreate();
    }

    @Override
    public void onTerminate() {
        try {
            service.destroy();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        super.onTerminate();
    }
}
