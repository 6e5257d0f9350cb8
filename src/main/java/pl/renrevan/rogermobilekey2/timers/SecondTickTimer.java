/*
 * Counts time in half-second ticks on background threads. Each tick adds one to three static
 * counters and to this instance's own counter, and sets the static QR flag to true, so a flag
 * cleared through setQRready is set again within about 500 ms.
 */
package pl.renrevan.rogermobilekey2.timers;

public class SecondTickTimer {
    private int mTimer = 0;
    /**
     * Ignores iType and returns the tick count of this instance's thread.
     */
    public int LifeTimer(int iType) {
        return mTimer;
    }

    public static int mGeneralTimer;
    public static int mCDITimer;
    public static int meMCTTimer;

    private static boolean mQRready;

    public static boolean getQRready() {
        return mQRready;
    }
    public static void setQRready(boolean val) {
        mQRready = val;
    }

    /**
     * Each call starts another thread, and every running thread adds to the shared static
     * counters, so two calls make them advance twice per tick.
     */
    public void GeneralStart() {
        GeneralSecondTickTimerThread mGeneralSecondTickTimerThread = new GeneralSecondTickTimerThread();
        mGeneralSecondTickTimerThread.start();
    }

    private class GeneralSecondTickTimerThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!this.isInterrupted()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mGeneralTimer++;
                mCDITimer++;
                meMCTTimer++;
                mTimer++;
                mQRready = true;
            }
        }
    }
}
