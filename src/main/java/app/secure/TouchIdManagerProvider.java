/*
 * Lazily builds one process-wide holder that picks which TouchIdManager implementation the app
 * uses. Below API 23 it creates the compat provider, otherwise the framework one. It then tries
 * the SamsungPassProvider, and if that constructor succeeds it switches the platform so getManager
 * returns that provider instead.
 */
package app.secure;

import android.content.Context;
import android.os.Build;

import app.core.WatchListItem;

import app.auth.fingerprint.CompatFingerprintProvider;
import app.auth.fingerprint.FrameworkFingerprintProvider;
import app.auth.samsung.SamsungPassProvider;

public class TouchIdManagerProvider {

    private Platform platform = Platform.GOOGLE;
    private CompatFingerprintProvider googleManager;
    private FrameworkFingerprintProvider marshmallowManager;
    private SamsungPassProvider samsungManager;

    private enum Platform {
        GOOGLE,
        SAMSUNG
    }

    private static TouchIdManagerProvider instance = null;

    /**
     * synchronized stops two threads from building separate instances on the first call.
     */
    public static synchronized TouchIdManagerProvider getInstance(){
        if(instance==null){
            instance = new TouchIdManagerProvider(WatchListItem.getInstance().getAppContext());
        }
        return instance;
    }

    /**
     * Only one of the two version-based managers is created, matching the SDK check that
     * getManager repeats.
     */
    private TouchIdManagerProvider(Context appContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            googleManager = new CompatFingerprintProvider(appContext);
        else {
            marshmallowManager = new FrameworkFingerprintProvider(appContext);
        }

        // An exception from that constructor is swallowed and leaves platform at GOOGLE, so the
        // version-based manager is used.
        try{
            samsungManager = new SamsungPassProvider(appContext);
            platform = Platform.SAMSUNG;
        } catch(Exception e){}
    }

    public TouchIdManager getManager() {
        switch(platform) {
            case SAMSUNG:
                return samsungManager;
            case GOOGLE: {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return googleManager;
                } else {
                    return marshmallowManager;
                }
            } default:
                return null;
        }
    }

}
