/*
 * Holds one listener and passes each boolean given to setNotificationValue on to it. The value is
 * dropped when no listener is registered, and registering replaces any earlier listener.
 */
package pl.renrevan.rogermobilekey2;

public class NotificationStateListener {

    public interface Listener {
        public void onStateChange(boolean state);
    }

    private Listener mListener = null;

    public void registerListener(Listener listener) {
        this.mListener = listener;
    }
    
    public void setNotificationValue(boolean notificationValue){

        if (mListener != null) {
	        mListener.onStateChange(notificationValue);
	    }
    }
}
