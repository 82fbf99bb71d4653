/*
 * Supplies objects to a Dagger-style graph through one Factory whose output depends on an integer
 * kind fixed at construction. The constructor stores five providers and the kind. Each call to get
 * reads the providers first to fifth and hands the cast values to either a TransportRuntime or a
 * DefaultScheduler.
 */
package app.di;

import com.google.android.datatransport.runtime.TransportRuntime_Factory;
import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.Scheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.datatransport.runtime.time.Clock;

import java.util.concurrent.Executor;

import javax.inject.Provider;

public final class DependencyProvider implements Factory {
    /**
     * Set once in the constructor and never changed, so each instance always takes the same branch
     * in get.
     */
    public final int kind;
    public final Provider firstProvider;
    public final Provider secondProvider;
    public final Provider thirdProvider;
    public final Provider fourthProvider;
    public final Provider fifthProvider;

    public DependencyProvider(Provider firstProvider, Provider secondProvider, Factory thirdProvider, Provider fourthProvider, Provider fifthProvider, int kind) {
        this.kind = kind;
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;
        this.thirdProvider = thirdProvider;
        this.fourthProvider = fourthProvider;
        this.fifthProvider = fifthProvider;
    }

    /**
     * Every call asks all five providers again, so whether results share parts depends on the
     * providers passed in.
     */
    @Override
    public final Object get() {
        // Kind 0 builds a TransportRuntime. Any other value, not only 1, builds a
        // DefaultScheduler, so the providers must be passed in the order that branch casts them.
        switch (this.kind) {
            case 0: {
                // A provider yielding the wrong type fails here with ClassCastException before
                // anything is built.
                Clock http = (Clock) this.firstProvider.get();
                Clock webSocket = (Clock) this.secondProvider.get();
                Scheduler userAgentHolder = (Scheduler) this.thirdProvider.get();
                Uploader userAgentStorage = (Uploader) this.fourthProvider.get();
                WorkInitializer socketlogSessionId = (WorkInitializer) this.fifthProvider.get();
                // Values are passed in provider order, so swapping the two Clock providers would
                // silently swap which clock fills which slot.
                return TransportRuntime_Factory.newInstance(http, webSocket, userAgentHolder, userAgentStorage, socketlogSessionId);
            }
            default: {
                // Java evaluates these arguments left to right, so the providers are again called
                // first to fifth.
                return new DefaultScheduler(
                        (Executor) this.firstProvider.get(),
                        (BackendRegistry) this.secondProvider.get(),
                        (WorkScheduler) this.thirdProvider.get(),
                        (EventStore) this.fourthProvider.get(),
                        (SynchronizationGuard) this.fifthProvider.get());
            }
        }
    }
}
