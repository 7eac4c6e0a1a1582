/*
 * One shared bus. Every post calls every registered listener on the posting thread, in
 * registration order.
 */
package net.melvirix.android.jade.game.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {

    private static final EventBus sInstance = new EventBus();

    /**
     * Copy on write lets listeners register, or be cleared, during a post; that post still uses
     * the old list.
     */
    private final List<EventBusListener> mListeners = new CopyOnWriteArrayList<>();

    public interface EventBusListener {
        void onEventReceived(int eventType, Object data);
    }

    public static EventBus getInstance(){
        return sInstance;
    }

    public void register(EventBusListener listener){
        mListeners.add(listener);
    }

    /**
     * Removes every listener, including those registered by other screens.
     */
    public void clearListeners(){
        mListeners.clear();
    }

    public void post(int eventType, Object data){
        for(EventBusListener l : mListeners){
            l.onEventReceived(eventType, data);
        }
    }
}
