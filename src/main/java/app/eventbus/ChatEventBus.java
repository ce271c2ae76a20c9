/*
 * Process-wide singleton that forwards post, register, unregister and isRegistered to
 * EventBus.getDefault().
 */
package app.eventbus;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's one event bus: every poster and subscriber goes through this wrapper, so all of them
 * share EventBus.getDefault().
 */
public class ChatEventBus {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking; the private
     * constructor keeps this the only instance.
     */
    private static final ChatEventBus instance = new ChatEventBus();

    private ChatEventBus() {
    }

    public static ChatEventBus getInstance() {
        return instance;
    }

    public void post(Object event) {
        EventBus.getDefault().post(event);
    }

    public void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public boolean isRegistered(Object subscriber) {
        return EventBus.getDefault().isRegistered(subscriber);
    }
}
