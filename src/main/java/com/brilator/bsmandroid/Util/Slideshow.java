/*
 * A background thread that loops over the slide set of the current trip state, asking the activity
 * to show each slide and waiting out its display time before moving to the next. Every control
 * call (set change, pause, resume, hold, stop) changes fields under one lock and wakes the waiting
 * thread with notifyAll, so each change takes effect within the current wait rather than after it.
 * The six sets are public static arrays filled elsewhere and read again on every pass.
 */
package com.brilator.bsmandroid.Util;

import android.util.Log;

import com.brilator.bsmandroid.Activities.SlideshowActivity;
import com.brilator.bsmandroid.Models.SlideBean;

/**
 * Shows the slides of the current trip state in turn, in a loop, through the activity.
 */
public class Slideshow extends Thread {

    private static final String TAG = "Slideshow";

    private static final long IMAGE_DISPLAY_TIME = 10 * 1000; // 10 seconds
    private static final long EMPTY_SET_CHECK_TIME = 1000; // look again for slides every second

    /**
     * getSlides indexes these six sets 0 to 5 in this order; a replaced array takes effect from
     * the next slide on.
     */
    public static SlideBean[] acceptedSlides;
    public static SlideBean[] onsiteSlides;
    public static SlideBean[] loadedSlidesShort;
    public static SlideBean[] loadedSlidesMedium;
    public static SlideBean[] loadedSlidesLong;
    public static SlideBean[] belongingsSlides;

    private final SlideshowActivity activity;
    private final Object lock = new Object();
    /**
     * Volatile, so the loop test sees the change from setRunning even outside the lock.
     */
    private volatile boolean running = true;
    private boolean paused = false;
    private boolean restart = false;
    /**
     * A hold requested by interruptAndSleep; the next wait consumes it and resets it to 0.
     */
    private long holdTime = 0;
    private int slidesType = 0;

    public Slideshow(SlideshowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Kept across passes and taken modulo the set size, so it stays in range when a set
        // shrinks: index 7 on a 5-slide set shows slide 2.
        int index = 0;
        while (running) {
            try {
                SlideBean slide = null;
                boolean show;
                synchronized (lock) {
                    if (restart) {
                        index = 0;
                        restart = false;
                    }
                    show = !paused;
                    SlideBean[] slides = getSlides(slidesType);
                    // Slide stays null when the show is paused or the set is unknown, null or
                    // empty.
                    if (show && slides != null && slides.length > 0) {
                        index = index % slides.length;
                        slide = slides[index++];
                    }
                }
                long showTime = EMPTY_SET_CHECK_TIME;
                // With nothing to show, the switcher is hidden and the thread looks again after a
                // second.
                if (show && slide == null) {
                    activity.setImageSwitcherVisibility(SlideBean.SlideType.HIDE);
                } else if (show) {
                    final SlideBean current = slide;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showSlide(current.getName(), current.getType(), current.getExtension());
                        }
                    });
                    // A video stays on screen for its length in seconds, multiplied as a long, so
                    // a 30-second video gives 30000 ms. Paused passes keep the one-second default,
                    // but the wait below then blocks until the show resumes.
                    showTime = current.getType() == SlideBean.SlideType.VIDEO ? current.getLength() * 1000L : IMAGE_DISPLAY_TIME;
                }
                synchronized (lock) {
                    // The deadline is fixed before the loop, so an unrelated or spurious wake-up
                    // only recomputes the time left.
                    long end = System.currentTimeMillis() + showTime;
                    while (running && !restart) {
                        if (holdTime > 0) {
                            // A hold replaces the remaining time, counted from now, rather than
                            // adding to it.
                            end = System.currentTimeMillis() + holdTime;
                            holdTime = 0;
                        }
                        long left = end - System.currentTimeMillis();
                        if (!paused && left <= 0) {
                            break;
                        }
                        // While paused the slide never runs out: wait(0) blocks until a notify. A
                        // restart or a stop leaves the loop early.
                        lock.wait(paused ? 0 : left);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends only the current pass; the loop continues while running is
                // true, so stopping needs setRunning(false).
                Log.i(TAG, "slideshow interrupted");
            } catch (Exception e) {
                // Any other failure, for example from the activity, is logged and the next pass
                // starts.
                Log.w(TAG, "run() - error message '" + e.getMessage() + "'", e);
            }
        }
    }

    private SlideBean[] getSlides(int type) {
        switch (type) {
            case 0:
                return acceptedSlides;
            case 1:
                return onsiteSlides;
            case 2:
                return loadedSlidesShort;
            case 3:
                return loadedSlidesMedium;
            case 4:
                return loadedSlidesLong;
            case 5:
                return belongingsSlides;
            default:
                return null;
        }
    }

    /**
     * 0 accepted, 1 on site, 2 loaded short, 3 loaded medium, 4 loaded long, 5 belongings; the set
     * plays at once from its first slide.
     */
    public void setSlidesType(int slidesType) {
        synchronized (lock) {
            this.slidesType = slidesType;
            // Makes the waiting thread leave its wait at once and start the new set from index 0;
            // an unknown type leaves getSlides returning null, which hides the switcher.
            restart = true;
            lock.notifyAll();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        synchronized (lock) {
            this.running = running;
            lock.notifyAll();
        }
    }

    public void pauseSlideshow() {
        synchronized (lock) {
            // There is no notify here: a timed wait sees the flag when it next wakes and then
            // blocks, so the current slide stays on screen and the next one is not shown until the
            // show resumes.
            paused = true;
        }
    }

    public void resumeSlideshow() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    /**
     * Cuts the current wait short and keeps the slide on screen for the given time.
     */
    public void interruptAndSleep(int millis) {
        synchronized (lock) {
            // Only a positive hold is applied. A hold requested while no wait is under way
            // replaces the display time of the next slide shown.
            holdTime = millis;
            lock.notifyAll();
        }
    }
}
