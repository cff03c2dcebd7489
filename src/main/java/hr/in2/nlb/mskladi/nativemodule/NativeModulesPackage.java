/*
 * Sets up the app's native bridge. When React Native asks this package for native modules, it
 * first initializes the SDK's platform delegate with the application context. It then returns the
 * PIN manager, SDK and HTTPS-call modules in that order, and it supplies no view managers.
 */
package hr.in2.nlb.mskladi.nativemodule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;

import hr.in2.nlb.mskladi.nativemodule.module.EntrustSDKModule;
import hr.in2.nlb.mskladi.nativemodule.module.HttpsClientCallModule;
import hr.in2.nlb.mskladi.nativemodule.module.PinManagerModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The package a React Native app registers: it starts the SDK and hands out the three native modules.
 */
public class NativeModulesPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // This runs before any module is constructed, so the delegate already has its context when
        // the modules are built.
        PlatformDelegate.initialize(reactContext);
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new PinManagerModule(reactContext));
        modules.add(new EntrustSDKModule(reactContext));
        modules.add(new HttpsClientCallModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
