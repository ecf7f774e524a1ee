package dev.verdant.layers;

import java.util.concurrent.atomic.LongAdder;

/**
 * Time spent in each stage of terrain smoothing, summed over all chunks. Recorded from worker
 * threads at once, hence the adders.
 */
public enum GenerationMetrics {
    CAPTURE, PREPARE, SOLVE, VALIDATE, COMMIT, FINISH;

    private final LongAdder count = new LongAdder();
    private final LongAdder nanos = new LongAdder();

    public void record(long elapsedNanos) {
        count.increment();
        nanos.add(elapsedNanos);
    }
}
