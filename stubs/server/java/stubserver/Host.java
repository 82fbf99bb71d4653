package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.miteto.iblink.ChatService;
import com.miteto.iblink.PlaybackService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Stands in for the device's system side under Robolectric: the app's services are created once
 * and bindService connects to them, as Android would.
 */
public final class Host {
    public final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    public Host(Application app) {
        bind(app, PlaybackService.class);
        bind(app, ChatService.class);
    }

    private void bind(Application app, Class<? extends Service> type) {
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                controller.get().onBind(intent));
        services.put(type, controller);
    }

    /** Delivers the startService calls made so far to the services, as Android would. */
    public void deliverStarts(Application app) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            for (Map.Entry<Class<? extends Service>, ServiceController<? extends Service>> entry : services.entrySet()) {
                if (entry.getKey().getName().equals(started.getComponent().getClassName())) {
                    // Android numbers start IDs per service, from 1, but this one counter is
                    // shared by every service.
                    entry.getValue().withIntent(started).startCommand(0, ++starts);
                }
            }
        }
    }

    private int starts;

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) services.get(type).get();
    }
}
