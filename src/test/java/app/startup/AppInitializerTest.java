/*
 * Checks the app's AppInitializer: each metadata entry whose value is "androidx.startup" names an
 * Initializer class to create. discoverComponents creates an initializer's dependencies before the
 * initializer itself and records each result in mInitialized. The shared created list shows the
 * order of create() calls. Two initializers that depend on each other, and a class name that does
 * not exist, must both end in a StartupException.
 */
package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppInitializerTest {
    /**
     * The test never creates the initializers itself, so a static list is how their create() calls
     * are observed; the test that reads it clears it first.
     */
    static final List<String> created = new ArrayList<>();

    public static class Player implements Initializer<String> {
        @Override
        public String create(Context context) {
            created.add("player");
            return "player";
        }

        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return List.of(Settings.class);
        }
    }

    public static class Settings implements Initializer<String> {
        @Override
        public String create(Context context) {
            created.add("settings");
            return "settings";
        }

        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return List.of();
        }
    }

    /**
     * Chicken and Egg keep Settings' create() and differ only in their dependencies, each naming
     * the other, which forms a two-step cycle.
     */
    public static class Chicken extends Settings {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return List.of(Egg.class);
        }
    }

    public static class Egg extends Settings {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return List.of(Chicken.class);
        }
    }

    static Bundle metaData(Class<?> initializer) {
        Bundle metaData = new Bundle();
        metaData.putString(initializer.getName(), "androidx.startup");
        // An entry with another value must be skipped, so discovery has to check the value and not
        // only the key.
        metaData.putString("com.example.unrelated", "something else");
        return metaData;
    }

    @Test
    public void initializersRunOnceWithTheirDependenciesFirst() {
        created.clear();
        AppInitializer initializer = AppInitializer.getInstance(RuntimeEnvironment.getApplication());
        initializer.discoverComponents(metaData(Player.class));
        // Discovering the same bundle twice must not create anything again: the list below holds
        // each name once, with "settings" first because Player depends on it.
        initializer.discoverComponents(metaData(Player.class));
        assertEquals(List.of("settings", "player"), created);
        assertEquals("player", initializer.mInitialized.get(Player.class));
    }

    @Test
    public void aCycleOrAnUnknownClassFailsTheStart() {
        // This test builds its own instance rather than the shared one returned by getInstance().
        AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());
        StartupException cycle = assertThrows(StartupException.class,
                () -> initializer.discoverComponents(metaData(Chicken.class)));
        assertTrue(cycle.getMessage().contains("Cycle detected"));

        Bundle unknown = new Bundle();
        // The value marks the key as an initializer, so discovery must try to load a class that
        // does not exist.
        unknown.putString("com.example.Missing", "androidx.startup");
        assertThrows(StartupException.class, () -> initializer.discoverComponents(unknown));
    }
}
