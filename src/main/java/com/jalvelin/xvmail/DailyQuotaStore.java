/*
 * Keeps per-player, per-day counts of free and paid sends in one YAML file and enforces limits on
 * them away from the caller's thread. reserve and release each queue a task on a single worker
 * thread; inside it the task reloads the whole file, adjusts one player's counters and rewrites
 * the file through a temporary copy, all while holding one lock. Counts reset implicitly once the
 * stored day no longer equals the requested day. close stops the worker, and any submission after
 * that or beyond the 256-slot queue yields an already failed future.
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

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

final class DailyQuotaStore implements AutoCloseable {
    private final File file;
    /**
     * Guards the load-modify-save sequence; every read and write of the file in this class happens
     * while holding it.
     */
    private final Object lock = new Object();
    private final ThreadPoolExecutor executor;

    DailyQuotaStore(File file) {
        this.file = file;
        ThreadFactory factory = task -> {
            Thread thread = new Thread(task, "xvmail-quota-store");
            // Daemon, so a worker left running never keeps the JVM alive on its own.
            thread.setDaemon(true);
            return thread;
        };
        // One fixed thread with a 256-task bounded queue; when the queue is full, or after
        // shutdown, AbortPolicy throws RejectedExecutionException, which submit turns into a
        // failed future.
        this.executor = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(256),
                factory,
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    /**
     * Completes with true after incrementing the chosen counter if it was under its limit,
     * otherwise false with nothing written. Example: freeLimit 3, stored day equals day, free is
     * 3, so false; if the stored day were yesterday, free and paid both read as 0 and the file
     * gets today's day, free 1, paid 0.
     */
    CompletableFuture<Boolean> reserve(UUID playerId, String day, boolean paid, int freeLimit, int paidLimit) {
        return submit(() -> {
            synchronized (lock) {
                YamlConfiguration yaml = load();
                String path = "players." + playerId;
                ConfigurationSection section = yaml.getConfigurationSection(path);
                String storedDay = section == null ? "" : section.getString("day", "");
                int free = day.equals(storedDay) && section != null ? section.getInt("free", 0) : 0;
                int extra = day.equals(storedDay) && section != null ? section.getInt("paid", 0) : 0;
                // A paid reservation checks only the paid counter and a free one only the free
                // counter.
                if (paid ? extra >= paidLimit : free >= freeLimit) {
                    return false;
                }
                // Rewriting day together with both counters is what drops the previous day's
                // values.
                yaml.set(path + ".day", day);
                yaml.set(path + ".free", paid ? free : free + 1);
                yaml.set(path + ".paid", paid ? extra + 1 : extra);
                // A save failure throws IllegalStateException, so the future completes
                // exceptionally even though the limit check passed.
                save(yaml);
                return true;
            }
        });
    }

    /**
     * Undoes one reservation; does nothing when the player has no entry or the entry belongs to
     * another day, since those counts are already stale.
     */
    CompletableFuture<Void> release(UUID playerId, String day, boolean paid) {
        return submit(() -> {
            synchronized (lock) {
                YamlConfiguration yaml = load();
                String path = "players." + playerId;
                ConfigurationSection section = yaml.getConfigurationSection(path);
                if (section == null || !day.equals(section.getString("day", ""))) {
                    return null;
                }
                String key = paid ? "paid" : "free";
                // Clamped so repeated releases never drive a counter below zero.
                yaml.set(path + "." + key, Math.max(0, section.getInt(key, 0) - 1));
                save(yaml);
                return null;
            }
        });
    }

    /**
     * Catches the rejection thrown by the executor so callers always receive a future instead of
     * an exception.
     */
    private <T> CompletableFuture<T> submit(Supplier<T> operation) {
        try {
            return CompletableFuture.supplyAsync(operation, executor);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    /**
     * A missing file yields an empty configuration, meaning every counter reads as zero; an
     * unreadable or malformed file fails the task.
     */
    private YamlConfiguration load() {
        YamlConfiguration yaml = new YamlConfiguration();
        if (!file.isFile()) {
            return yaml;
        }
        try {
            yaml.load(file);
            return yaml;
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException("Could not read daily send quotas", exception);
        }
    }

    /**
     * Writes a sibling .tmp file and moves it over the target, atomically where the filesystem
     * supports it and as a plain replacing move otherwise.
     */
    private void save(YamlConfiguration yaml) {
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        try {
            yaml.save(temporary);
            try {
                Files.move(temporary.toPath(), file.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporary.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save daily send quotas", exception);
        }
    }

    @Override
    public void close() {
        // Stops new submissions, waits up to 15 seconds for queued tasks, then interrupts whatever
        // remains; an interrupt while waiting also forces shutdown and restores the thread's
        // interrupt flag.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(15, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
