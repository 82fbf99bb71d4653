package app.di;

import java.util.concurrent.Executor;

/**
 * One factory class serves two bindings. kind selects what get() builds, and every call builds and
 * returns a new instance.
 */
public final class DependencyProvider implements factory.Factory {
    public final int kind;
    public final inject.Provider firstProvider;
    public final inject.Provider secondProvider;
    public final inject.Provider thirdProvider;
    public final inject.Provider fourthProvider;
    public final inject.Provider fifthProvider;

    public DependencyProvider(inject.Provider firstProvider, inject.Provider secondProvider, factory.Factory thirdProvider, inject.Provider fourthProvider, inject.Provider fifthProvider, int kind) {
        this.kind = kind;
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;
        this.thirdProvider = thirdProvider;
        this.fourthProvider = fourthProvider;
        this.fifthProvider = fifthProvider;
    }

    @Override
    public final Object get() {
        // Kind 0 builds a ServiceRuntime. Any other value, not only 1, builds an
        // ExecutorDispatcher, so the providers must be passed in the order that branch casts them.
        switch (this.kind) {
            case 0: {
                // Providers are resolved in field order on every call. A provider yielding the
                // wrong type fails here with ClassCastException.
                connection.Connection http = (connection.Connection) this.firstProvider.get();
                connection.Connection webSocket = (connection.Connection) this.secondProvider.get();
                dispatch.Dispatcher userAgentHolder = (dispatch.Dispatcher) this.thirdProvider.get();
                work.Storage userAgentStorage = (work.Storage) this.fourthProvider.get();
                work.SessionTracker socketlogSessionId = (work.SessionTracker) this.fifthProvider.get();
                return new ServiceRuntime(http, webSocket, userAgentHolder, userAgentStorage, socketlogSessionId);
            }
            default: {
                return new dispatch.ExecutorDispatcher(
                        (Executor) this.firstProvider.get(),
                        (backend.Registry) this.secondProvider.get(),
                        (work.WorkScheduler) this.thirdProvider.get(),
                        (store.Store) this.fourthProvider.get(),
                        (sync.Guard) this.fifthProvider.get());
            }
        }
    }
}
