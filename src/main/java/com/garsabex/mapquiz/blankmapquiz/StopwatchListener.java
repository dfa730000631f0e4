/*
 * Receives the running total in milliseconds, called repeatedly from the stopwatch's timer thread.
 */
package com.garsabex.mapquiz.blankmapquiz;

public interface StopwatchListener {
    void stopwatchTimeChanged(Stopwatch sw, int ms);
}
