/*
 * Counts down on a java.util.Timer thread. The first tick fires at once with the full count and
 * then one fires per second down to 1. The tick after that cancels the task and calls onStop.
 * start cancels any countdown already running, so one instance drives one countdown at a time.
 */
package cn.com.ralmetec.psycassessment.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 倒计时：每秒一次从 seconds 数到 1（onRunning），然后 onStop。回调在计时线程上。
 */
public class KWTimer {
    private final int mSeconds;
    private Timer mTimer;
    private TimerListener mListener;

    public KWTimer(int seconds) {
        mSeconds = seconds;
    }

    public void setTimerListener(TimerListener listener) {
        mListener = listener;
    }

    public void start() {
        destroy();
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            // Each start makes a new task with its own counter; 3 gives onRunning 3, 2 and 1 at
            // 0s, 1s and 2s, and onStop at 3s.
            private int current = mSeconds;

            @Override
            public void run() {
                // Read once per tick, so a listener swapped during a tick does not get half of
                // that tick.
                TimerListener listener = mListener;
                if (current > 0) {
                    if (listener != null) {
                        listener.onRunning(current);
                    }
                    current--;
                } else {
                    cancel();
                    if (listener != null) {
                        listener.onStop();
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Once the Timer is cancelled no further tick starts, so onStop does not follow a destroy.
     */
    public void destroy() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public interface TimerListener {
        void onStop();

        void onRunning(int currentSeconds);
    }
}
