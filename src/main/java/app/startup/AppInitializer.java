/*
 * Runs startup initializers listed in a metadata bundle through one shared instance.
 * discoverComponents picks the bundle keys that name Initializer classes and hands each one to
 * initializeComponent. That method builds dependencies first, depth-first, calls create once per
 * class and caches the result in mInitialized. The set of classes in progress is passed down the
 * recursion, so a dependency cycle stops with an error instead of recursing forever.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import com.miteto.iblink.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class AppInitializer {
    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    public static volatile AppInitializer sInstance;
    public static final Object sLock;
    public final Context mContext;
    public final HashSet<Class<?>> mDiscovered;
    public final HashMap<Class<?>, Object> mInitialized;

    static {
        sLock = new Object();
    }

    public AppInitializer(Context context) {
        this.mContext = context.getApplicationContext();
        this.mDiscovered = new HashSet<>();
        this.mInitialized = new HashMap<>();
    }

    /**
     * The context is used only by the call that creates the instance; later calls ignore it.
     */
    public static AppInitializer getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new AppInitializer(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * A null bundle does nothing. Only keys whose value equals the startup string are loaded;
     * classes not implementing Initializer are skipped, and an unknown class name throws
     * StartupException.
     */
    public final void discoverComponents(Bundle bundle) {
        String startupValue = this.mContext.getString(R.string.androidx_startup);
        if (bundle == null) return;
        try {
            HashSet<Class<?>> initializing = new HashSet<>();
            Iterator<String> iterator = bundle.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!startupValue.equals(bundle.getString(key, null))) continue;
                Class<?> clazz = Class.forName(key);
                if (Initializer.class.isAssignableFrom(clazz)) {
                    this.mDiscovered.add(clazz);
                }
            }
            // mDiscovered is kept across calls, so classes found earlier are visited again, and
            // those already created just return their cached result.
            for (Class<?> component : this.mDiscovered) {
                this.initializeComponent(component, initializing);
            }
        }
        catch (ClassNotFoundException classNotFoundException) {
            throw new StartupException(classNotFoundException);
        }
    }

    public final Object initializeComponent(Class<?> component, HashSet<Class<?>> initializing) {
        boolean tracing = Trace.isEnabled();
        try {
            if (tracing) {
                Trace.beginSection(component.getSimpleName());
            }
            // Example: A depends on B and B depends on A. Creating A adds A to the set, and B's
            // call adds B. B's dependency call then finds A still in the set and throws here, and
            // that error is wrapped in a StartupException by B's catch and again by A's.
            if (initializing.contains(component)) {
                String message = String.format("Cannot initialize %s. Cycle detected.", component.getName());
                throw new IllegalStateException(message);
            }
            HashMap<Class<?>, Object> initialized = this.mInitialized;
            Object result;
            if (!initialized.containsKey(component)) {
                initializing.add(component);
                try {
                    Initializer<?> appComponent = (Initializer<?>)component.getDeclaredConstructor().newInstance();
                    List dependencies = appComponent.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Class<?> dependency : (List<Class<?>>)dependencies) {
                            if (!initialized.containsKey(dependency)) {
                                this.initializeComponent(dependency, initializing);
                            }
                        }
                    }
                    result = appComponent.create(this.mContext);
                    // The class leaves the in-progress set and enters the cache only after create
                    // returns.
                    initializing.remove(component);
                    initialized.put(component, result);
                }
                catch (Throwable throwable) {
                    throw new StartupException(throwable);
                }
            } else {
                result = initialized.get(component);
            }
            return result;
        }
        finally {
            // The finally block ends the trace section even when an exception leaves the method.
            Trace.endSection();
        }
    }
}
