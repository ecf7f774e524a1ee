package dev.verdant.layers;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A fixed pool of daemon workers for chunk steps that ParallelGeneration offloads. The queue is
 * bounded: when it is full, or after close, a step runs on the calling thread instead, so a burst
 * of chunks never piles up unbounded work and never fails.
 */
public final class GenerationExecutor implements AutoCloseable {
    private final ThreadPoolExecutor pool;
    private final LongAdder submitted = new LongAdder(), inline = new LongAdder(), failed = new LongAdder();

    public GenerationExecutor(int workers, int queueLimit, String threadPrefix) {
        AtomicInteger number = new AtomicInteger();
        pool = new ThreadPoolExecutor(workers, workers, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(queueLimit), task -> {
            Thread thread = new Thread(task, threadPrefix + number.incrementAndGet());
            // Daemon, so a pool left running never keeps the game from exiting.
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Runs the step on a worker and completes with the future the step returns. */
    public <T> CompletableFuture<T> submit(Supplier<CompletableFuture<T>> operation) {
        CompletableFuture<CompletableFuture<T>> started;
        try {
            started = CompletableFuture.supplyAsync(operation, pool);
        } catch (RejectedExecutionException full) {
            inline.increment();
            return operation.get();
        }
        submitted.increment();
        return started.thenCompose(Function.identity()).whenComplete((result, failure) -> {
            if (failure != null) failed.increment();
        });
    }

    /** Stops taking work and lets queued steps finish, waiting a little for them. */
    @Override
    public void close() {
        pool.shutdown();
        try {
            pool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public String summary() {
        return "workers=" + pool.getMaximumPoolSize() + " queued=" + pool.getQueue().size() + " submitted=" + submitted.sum()
                + " completed=" + pool.getCompletedTaskCount() + " inline=" + inline.sum() + " failed=" + failed.sum();
    }
}
