package app.events;

import java.util.ArrayList;

/** The listeners a voice-chat client's events are dispatched to, by kind. */
public final class EventDispatcher {
    public final ArrayList<CommandListener> commandListeners = new ArrayList<>();
    public final ArrayList<ConnectionListener> connectionListeners = new ArrayList<>();
    public final ArrayList<UserEventListener> userEventListeners = new ArrayList<>();
    public final ArrayList<ClientEventListener> clientEventListeners = new ArrayList<>();
}
