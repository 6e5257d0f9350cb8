package pl.renrevan.rogermobilekey2.listeners;

/**
 * Listener for change state of notification
 */
public class NotificationStateListener {

    /**
     * Only one listener is held; registering again replaces the previous one.
     */
    private Listener mListener = null;

    /**
     * Register a listener for required callback
     * @param listener listener for get required changes
     */
    public void registerListener(Listener listener){
        mListener = listener;
    }

    /**
     * Change a notification state
     * @param state true -> notification on;
     *              false -> notification off
     */
    public void setNotificationValue(boolean state){
        // With no listener registered, the state change is dropped silently.
        if(mListener != null){
            mListener.onStateChange(state);
        }
    }

    /**
     * Listener for receiving callback when state of notification has changed
     */
    public interface Listener {
        void onStateChange(boolean state);
    }
}
