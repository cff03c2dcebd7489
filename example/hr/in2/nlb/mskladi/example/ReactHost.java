/*
 * Builds a React Native bridge context on the Robolectric application, resumes it with a fresh
 * activity, then registers every module that NativeModulesPackage creates under the name each
 * module reports. call finds a module's annotated method by reflection, puts a recording Callback
 * in each Callback parameter and takes the remaining parameters in order from the given arguments.
 * A JSON string given for a ReadableMap parameter is turned into a nested JavaOnlyMap through
 * convert and toMap.
 */
package hr.in2.nlb.mskladi.example;

import android.app.Activity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import hr.in2.nlb.mskladi.nativemodule.NativeModulesPackage;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Does the React Native host's part under Robolectric: a context with a resumed activity, the
 * package's modules, and calls of their @ReactMethods with a Callback that records what it is given.
 */
public class ReactHost {

    public final ReactApplicationContext context;
    public final Activity activity;
    /**
     * Keyed by getName(), so a module reporting a name already taken replaces the earlier one.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();

    public ReactHost() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The host is resumed before the modules are created, so they are built against a context
        // that already has a current activity.
        context.onHostResume(activity);
        for (NativeModule module : new NativeModulesPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
    }

    public NativeModule module(String name) {
        return modules.get(name);
    }

    /**
     * Invokes the @ReactMethod of that name; a Callback parameter gets a recording callback.
     * Returns the arguments of the callback's first call, or null when it was not called.
     */
    public Object[] call(String moduleName, String methodName, Object... args) throws Exception {
        NativeModule module = modules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No module " + moduleName);
        }
        // getMethods lists only public methods, inherited ones included; the first match is
        // invoked, so other overloads with the same name are never tried.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            // A one-element array lets the lambda store its arguments; only the first call is
            // kept.
            final Object[][] result = new Object[1][];
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            // next counts only non-Callback parameters; for (String, ReadableMap, Callback) it
            // takes args[0] and args[1], and any extra arguments are ignored.
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Callback.class) {
                    values[i] = (Callback) given -> {
                        if (result[0] == null) {
                            result[0] = given;
                        }
                    };
                } else {
                    values[i] = convert(args[next++], types[i]);
                }
            }
            method.invoke(module, values);
            // Still null unless the method called the callback before invoke returned.
            return result[0];
        }
        throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + methodName);
    }

    private static Object convert(Object arg, Class<?> type) throws Exception {
        if (type == ReadableMap.class && arg instanceof String) {
            return toMap(new JSONObject((String) arg));
        }
        // Every other argument is passed as given, so the parameter must accept that object,
        // usually a String.
        return arg;
    }

    private static JavaOnlyMap toMap(JSONObject json) throws Exception {
        JavaOnlyMap map = new JavaOnlyMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, toMap((JSONObject) value));
            } else if (value instanceof Number) {
                // Every number becomes a double, so 5 is stored as 5.0.
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else {
                // Strings, arrays and JSONObject.NULL are stored as text, so an array becomes its
                // JSON text and null becomes "null".
                map.putString(key, String.valueOf(value));
            }
        }
        return map;
    }
}
