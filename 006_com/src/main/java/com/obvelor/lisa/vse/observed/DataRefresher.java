package com.obvelor.lisa.vse.observed;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class used to refresh the sample data of the observed system. The buffer size is scaled
 * from the observed system timeline to the assumed run length to get the refresh period.
 * 
 * The refresher will:
 * 
 * <ol>
 * <li>Schedule a timer to retrieve data every scaled buffer size
 * <ol>
 * <li>Fetch the samples for the current buffer</li>
 * <li>Hand the samples to the companion</li>
 * <li>Move the buffer start to the end of the current buffer, wrapping to the observed system
 * start when the end of the observed system is reached</li>
 * </ol>
 * </li>
 * </ol>
 * 
 * The refresh logic is also responsible for tracking the current time offset, in terms of the observed system start date,
 * as it is this date that will be used later to retrieve the correct TransientResponse.
 */
final class DataRefresher {
    
    private ObservedSystemCompanion companion;
    private long baseRunTime;
    
    private long bufferStartTime;
    private long scaledBufferSize;
    private Timer timer;
    
    private Lock lock;
    
    DataRefresher(ObservedSystemCompanion companion) {
        this.companion = companion;
        this.lock = new ReentrantLock();
        // Puts the refresher in its stopped state, with no timer and a zero base run time.
        stop();
    }
    
    /**
     * Schedule and start the refresh task.
     */
    void start() {
        // A second start while running does nothing; stop must be called first.
        if (timer == null) {
            long observedDuration = companion.getEndTimestamp().getTime() - companion.getStartTimestamp().getTime();
            long effectiveDuration = companion.getAssumedRunLengthMillis();
            baseRunTime = System.currentTimeMillis();
            
            lock.lock();
            try {
                bufferStartTime = companion.getStartTimestamp().getTime();
                // Scales the observed buffer length onto the assumed run length. Example: buffer
                // 60000 ms, observed 600000 ms, run 60000 ms gives 6000 ms. A zero observed
                // duration throws ArithmeticException.
                scaledBufferSize = (companion.getBufferSizeMillis() * effectiveDuration) / observedDuration;
                timer = new Timer("Observed-System-Data-Refresh", true);
            } finally {
                lock.unlock();
            }
           
            // The first buffer is loaded synchronously so samples exist before the first timer
            // tick.
            getNextBuffer();
            // A zero scaled size makes scheduleAtFixedRate throw IllegalArgumentException.
            timer.scheduleAtFixedRate(new Retriever(), scaledBufferSize, scaledBufferSize);
        }
    }
    
    /**
     * Fetches the samples of the next buffer and advances the buffer start time.
     */
    private void getNextBuffer() {
        lock.lock();
        try {
            ObservedSystemDataProvider provider = companion.getProvider();
            long observedEndTime = companion.getEndTimestamp().getTime();
            Date start = new Date(bufferStartTime);
            long duration = companion.getBufferSizeMillis();
            // The buffer end is clipped to the observed end so the wrap test below fires on the
            // last partial buffer.
            long bufferEndTime = StrictMath.min(bufferStartTime + duration, observedEndTime);
            companion.setSampleData(provider.fetchNextData(start, duration));
            bufferStartTime = bufferEndTime;
            
            // Reset start time
            if (bufferStartTime >= observedEndTime) {
                // Wraps back to the observed start so refreshing loops over the observed timeline.
                bufferStartTime = companion.getStartTimestamp().getTime();
            }
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Returns the time offset (in observed system timeline). 
     * This done by normalizing the current offset (wall-clock-time) to the observed system 
     * (samples containing the transient response times) runtime and the actual run time of the test.
     * 
     * @return the time offset (in observed system timeline)
     */
    long getCurrentOffset() {
        long observedDuration = companion.getEndTimestamp().getTime() - companion.getStartTimestamp().getTime();
        // episode timer length, in milliseconds
        long effectiveDuration = companion.getAssumedRunLengthMillis();
        // offset from the start of the run, in real time milliseconds
        long upTime = System.currentTimeMillis() - baseRunTime;

        // The upTime is constantly growing. We take the modulus of the scaled buffer size,
        // then scale that back to the observed timeline. Thus we wrap time when we pass 
        // the scaled buffer size, and we vary in the observed timeline based on real time.
        // This allows the test writer to tell us that over the course of the test, this is how 
        // long or short we should assume an episode is.
        lock.lock();
        try {
            // A zero scaled buffer size makes this modulus throw ArithmeticException.
            long realOffset = upTime % scaledBufferSize;
            // Example: realOffset 3000 ms, observed 600000 ms, run 60000 ms gives 30000 ms on the
            // observed timeline.
            return (realOffset * observedDuration) / effectiveDuration;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Stop the retrieval task
     */
    void stop() {
        if (timer != null) {
            timer.cancel();
        }
        // Reset so that a later start records a fresh base run time.
        baseRunTime = 0;
        timer = null;
    }
    
    private final class Retriever extends TimerTask {

        @Override
        public void run() {
            getNextBuffer();
        }
    }
}
