package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import android.content.Context;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the installed token manager plug-in. A plug-in is installed by putting its class on the
 * class path, named in META-INF/services/ after {@link ThirdPartyTokenManager}.
 */
public final class ThirdPartyTokenManagerFactory {

    private ThirdPartyTokenManagerFactory() {
    }

    /**
     * @param context the context whose class loader is searched; null searches this library's
     * @return the first installed token manager, or null when none is installed
     */
    public static ThirdPartyTokenManager getProvider(Context context) {
        ClassLoader loader = (context != null) ? context.getClassLoader() : ThirdPartyTokenManagerFactory.class.getClassLoader();
        Iterator<ThirdPartyTokenManager> it = ServiceLoader.load(ThirdPartyTokenManager.class, loader).iterator();
        return it.hasNext() ? it.next() : null;
    }
}
