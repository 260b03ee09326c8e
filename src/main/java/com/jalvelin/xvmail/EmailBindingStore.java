/*
 * Keeps each player's bound e-mail address under the key bindings.<uuid> in one YAML file, behind
 * asynchronous get, bind and unbind calls. Every call goes through submit onto one daemon worker,
 * so operations run one at a time in submission order, and each one reloads the file from disk
 * instead of caching it. Writes go through change, which sets or clears the key and saves through
 * a temp file moved over the target. Read and write errors, and rejected submissions, reach
 * callers only as failed futures.
 */
package com.jalvelin.xvmail;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Verified e-mail addresses per player, kept in one YAML file. Every change reads the whole file,
 * edits it and writes it back under lock on the single worker.
 */
final class EmailBindingStore implements AutoCloseable {
    private final File file;
    private final Object lock = new Object();
    private final ThreadPoolExecutor executor;

    EmailBindingStore(File file) {
        this.file = file;
        ThreadFactory factory = task -> {
            Thread thread = new Thread(task, "xvmail-email-store");
            thread.setDaemon(true);
            return thread;
        };
        // One worker with a queue of 256: while the worker is busy and 256 tasks wait, the 258th
        // submission is rejected by AbortPolicy. The thread is a daemon so it does not keep the
        // JVM alive when close is never called.
        this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(256), factory, new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Completes with the bound address, or null when the player has none.
     */
    CompletableFuture<String> getAsync(UUID playerId) {
        return submit(() -> {
            // The lock makes each read, and each load-edit-save, exclusive even if the pool ever
            // runs more than one thread.
            synchronized (lock) {
                // A missing file loads as an empty configuration, so this also completes with null
                // before the first bind.
                return load().getString("bindings." + playerId, null);
            }
        });
    }

    CompletableFuture<Void> bindAsync(UUID playerId, String address) {
        return change(playerId, address);
    }

    CompletableFuture<Void> unbindAsync(UUID playerId) {
        return change(playerId, null);
    }

    /**
     * Setting null removes the binding.
     */
    private CompletableFuture<Void> change(UUID playerId, String address) {
        return submit(() -> {
            synchronized (lock) {
                // load throws before save is reached, so a file that cannot be read is never
                // overwritten by this edit.
                YamlConfiguration yaml = load();
                yaml.set("bindings." + playerId, address);
                save(yaml);
                return null;
            }
        });
    }

    private <T> CompletableFuture<T> submit(Supplier<T> operation) {
        try {
            // supplyAsync throws RejectedExecutionException when the queue is full or the executor
            // is shut down; catching it here means callers see it only through the returned
            // future.
            return CompletableFuture.supplyAsync(operation, executor);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    private YamlConfiguration load() {
        YamlConfiguration yaml = new YamlConfiguration();
        // No file yet counts as no bindings; the first save creates it.
        if (!file.isFile()) {
            return yaml;
        }
        try {
            yaml.load(file);
            return yaml;
        } catch (IOException | InvalidConfigurationException exception) {
            // Unchecked because it is thrown inside a Supplier; supplyAsync then completes the
            // future exceptionally with it wrapped in a CompletionException.
            throw new IllegalStateException("Could not read e-mail bindings", exception);
        }
    }

    private void save(YamlConfiguration yaml) {
        // Written to a sibling temp file and then moved over the target.
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        try {
            yaml.save(temporary);
            try {
                // Replacing the target in one step means a reader never sees a half-written file.
                Files.move(temporary.toPath(), file.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException exception) {
                // Filesystems that cannot move atomically fall back to a plain replacing move.
                Files.move(temporary.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save e-mail bindings", exception);
        }
    }

    @Override
    public void close() {
        // shutdown lets already queued tasks finish first; after 15 seconds shutdownNow interrupts
        // the worker and drops the rest, whose futures then never complete.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(15, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            executor.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, so the caller can still
            // see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
