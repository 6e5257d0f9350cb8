/*
 * Counts half-second ticks on a background thread into one instance counter and three static
 * counters. It also sets the static QR-ready flag on every tick.
 */
package pl.renrevan.rogermobilekey2;

public class SecondTickTimer {

	private int mTimer = 0; // Var to count the half-second ticks
	public static int mGeneralTimer = 0; // Var used for timeouts in general
	public static int mCDITimer = 0;
	public static int meMCTTimer = 0;
	private static boolean mQRready = false;

	public int LifeTimer(int x) {
		return mTimer;
	}
	
	public static boolean getQRready() {
		return mQRready;
	}
	public static void setQRready(boolean b) {
		mQRready = b;
	}
	
	/**
	 * Each call starts another thread, so two calls make every counter advance twice per half
	 * second.
	 */
	public void GeneralStart() {
		GeneralSecondTickTimerThread mGeneralSecondTickTimerThread = new GeneralSecondTickTimerThread();
		mGeneralSecondTickTimerThread.start();
	}
	
	private class GeneralSecondTickTimerThread extends Thread {
	    @Override
	    public void run() {
	        super.run();
	        
	        while(!isInterrupted()) {
	        	try {
	        		Thread.sleep(500);
	        	} catch (InterruptedException e) {
	            	e.printStackTrace();
	        	}
	    		// At two ticks per second, a counter reading of 10 means about five seconds.
	    		mGeneralTimer ++;
	    		mCDITimer ++;
	    		meMCTTimer ++;
	    		mTimer ++;
	    		mQRready = true;
	        }
	    }
	}
}
