/*
 * Measures elapsed milliseconds across pauses. Finished runs add up in m_ms while the open run is
 * timed from m_startTime. While the stopwatch is running and a listener is set, a java.util.Timer
 * reports the current total every 100 ms. That timer calls the listener on its own background
 * thread, not the caller's.
 */
package com.garsabex.mapquiz.blankmapquiz;

import java.util.Timer;
import java.util.TimerTask;

public class Stopwatch {
    private StopwatchListener m_listener;

    private Timer m_timer;
    private int m_ms = 0;
    /**
     * -1 marks a paused stopwatch; any positive value is the wall-clock start of the open run.
     */
    private long m_startTime = -1;

    public void pause() {
        if (m_startTime > 0) {
            m_ms += System.currentTimeMillis() - m_startTime;
            m_startTime = -1;
        }

        stopUpdateTask();
    }

    /**
     * If the stopwatch is already running, the open run is banked first, so no time is lost or
     * counted twice.
     */
    public void resume() {
        if (m_startTime > 0) pause();
        m_startTime = System.currentTimeMillis();
        startUpdateTaskIfNeeded();
    }

    /**
     * Clears all time, including a value from setPreTimeMs, and starts running at once.
     */
    public void reset() {
        m_ms = 0;
        m_startTime = -1;
        resume();
    }

    private void startUpdateTaskIfNeeded() {
        if (m_startTime > 0 && m_timer == null && m_listener != null) {
            m_timer = new Timer();

            m_timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    m_listener.stopwatchTimeChanged(Stopwatch.this, getTimeMs());
                }
            }, 0, 100);
        }
    }

    private void stopUpdateTask() {
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
    }

    public int getTimeMs() {
        int currentDelta = 0;
        if (m_startTime > 0) {
            currentDelta = (int) (System.currentTimeMillis() - m_startTime);
        }

        return m_ms + currentDelta;
    }

    /**
     * Replaces the banked total, so 5000 followed by resume starts counting from 5.0 s; a later
     * reset zeroes it again.
     */
    public void setPreTimeMs(int ms) {
        m_ms = ms;
    }

    public void setStopwatchListener(StopwatchListener l) {
        // The running updates stop first, so none reach a cleared listener.
        stopUpdateTask();
        m_listener = l;
        startUpdateTaskIfNeeded();
    }
}
