/*
 * Keeps Utils.blockGestures updated from a background thread that wakes once a second while the
 * service runs. Each start command goes through back(), which creates and starts the
 * BackgroundTickTimer thread only the first time, so later starts reuse it. onDestroy interrupts
 * that thread so it exits. The thread shares its result with the rest of the app through the
 * static Utils fields and reads a stored preference and the keyguard state on each tick.
 */
package pl.renrevan.rogermobilekey2;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class BackgroundService extends Service {

    public static final String BACKGROUND_BROADCAST_ACTION = "BackgroundBroadcast";
    public static final String BACKGROUND = "background";
    BackgroundTickTimer tt;

    @Override
    public IBinder onBind(Intent intent) {


        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        back();
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until
        // something starts it again.
        return  Service.START_NOT_STICKY;
    }
    @Override
    public void onDestroy() {
        if (tt != null) {
            // An interrupt during sleep raises InterruptedException, which makes run return. At
            // any other moment it sets the flag that ends the while loop.
            tt.myThread.interrupt();
        }
        super.onDestroy();
    }
    public void back(){
        // This guard means repeated start commands never create a second polling thread.
        if (tt == null) {
            tt = new BackgroundTickTimer(getApplicationContext());
            tt.startTimer();
        }
    }

    private class BackgroundTickTimer{
        BackgroundTimerThread myThread;
        Context con;
        public BackgroundTickTimer(Context context) {
            con = context;
        }
        public void startTimer(){
            myThread = new BackgroundTimerThread();
            myThread.start();
        }


        private class BackgroundTimerThread extends Thread {
            @Override
            public void run() {
                super.run();
                boolean myServiceChecked;
                // Sleep comes first, so the first decision is made about one second after start.
                while (!this.isInterrupted()){
                    try {
                        Thread.sleep(1000);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    if(Utils.isInBackground()){
                        myServiceChecked = UtilsApplicationHelper.getBoolPref("refSettingsMKServiceCheckbox",getApplicationContext());

                        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                        // Gestures stay blocked while the screen is locked, or while the
                        // preference is unchecked. They are unblocked only when the app is in the
                        // background, unlocked and the preference is set.
                        if(myKM.inKeyguardRestrictedInputMode()) {
                            Utils.blockGestures=true;

                        } else {

                            if(myServiceChecked == true){
                                Utils.blockGestures=false;
                            } else {
                                Utils.blockGestures=true;
                            }

                        }

                    }
                    if(!Utils.isInBackground()) {
                        Utils.blockGestures = true;
                    }
                }
           }
       }
    }
}
