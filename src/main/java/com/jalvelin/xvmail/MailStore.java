/*
 * Stores each player's inbox as its own YAML file named by UUID, plus one shared file of pending
 * attachments keyed by player. Every public method queues a task on a two-thread pool and returns
 * a future. Inbox tasks run under a lock chosen from the player's UUID and do a full
 * read-modify-write of that player's file; pending-attachment tasks share a single separate lock.
 * Writes go to a temporary file that is then moved over the target. A failed read or write, or a
 * rejected submission, shows up as an exceptionally completed future, and close stops the pool.
 */
package com.jalvelin.xvmail;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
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

final class MailStore implements AutoCloseable {
    private final File directory;
    private final File pendingAttachmentsFile;
    private final Object pendingAttachmentLock = new Object();
    /**
     * Striped locks: the same UUID always maps to the same stripe, so one player's file is never
     * touched by two threads at once; different players sharing a stripe are merely serialized.
     */
    private final Object[] playerLocks = new Object[64];
    private final ThreadPoolExecutor ioExecutor;

    MailStore(File directory) {
        this.directory = directory;
        this.pendingAttachmentsFile = new File(directory, "pending-attachments.yml");
        for (int index = 0; index < playerLocks.length; index++) {
            playerLocks[index] = new Object();
        }
        // Creation failure aborts construction, so a constructed store always has its directory.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Could not create mail storage directory: " + directory);
        }
        ThreadFactory threadFactory = task -> {
            Thread thread = new Thread(task, "xvmail-storage");
            thread.setDaemon(true);
            return thread;
        };
        // Two fixed threads and a 512-task bounded queue; overflow or post-shutdown submissions
        // are rejected and become failed futures in submit.
        this.ioExecutor = new ThreadPoolExecutor(
                2,
                2,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(512),
                threadFactory,
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    CompletableFuture<List<MailMessage>> listAsync(UUID playerId) {
        return submit(() -> withPlayerLock(playerId, () -> listNow(playerId)));
    }

    /**
     * Completes with false and writes nothing when the inbox already holds maxInboxSize messages,
     * e.g. 50 stored with a limit of 50.
     */
    CompletableFuture<Boolean> addAsync(UUID playerId, MailMessage message, int maxInboxSize) {
        return submit(() -> withPlayerLock(playerId, () -> {
            List<MailMessage> messages = listNow(playerId);
            if (messages.size() >= maxInboxSize) {
                return false;
            }
            messages.add(message);
            saveNow(playerId, messages);
            return true;
        }));
    }

    /**
     * Runs as one task that locks each recipient in turn, never holding two stripes at once, and
     * returns the recipients that got the message in input order. An exception part-way fails the
     * whole future although earlier recipients keep their copy. A UUID listed twice is reported
     * twice but stored once, because the file keys messages by id.
     */
    CompletableFuture<List<UUID>> addManyAsync(List<UUID> playerIds, MailMessage message, int maxInboxSize) {
        return submit(() -> {
            List<UUID> delivered = new ArrayList<>();
            for (UUID playerId : playerIds) {
                boolean saved = withPlayerLock(playerId, () -> {
                    List<MailMessage> messages = listNow(playerId);
                    if (messages.size() >= maxInboxSize) {
                        return false;
                    }
                    messages.add(message);
                    saveNow(playerId, messages);
                    return true;
                });
                if (saved) {
                    delivered.add(playerId);
                }
            }
            return delivered;
        });
    }

    /**
     * Only the first matching message that is claimable and not yet claimed is changed, so a
     * second claim of the same message returns false; with newest-first order, an ambiguous prefix
     * picks the newest eligible match.
     */
    CompletableFuture<Boolean> claimAsync(UUID playerId, String id) {
        return submit(() -> withPlayerLock(playerId, () -> {
            List<MailMessage> messages = listNow(playerId);
            for (int index = 0; index < messages.size(); index++) {
                MailMessage message = messages.get(index);
                if (matches(message, id) && message.claimable() && !message.claimed()) {
                    messages.set(index, message.markClaimed());
                    saveNow(playerId, messages);
                    return true;
                }
            }
            return false;
        }));
    }

    /**
     * 将匹配邮件的附件标记为已领取并返回其序列化数据；
     * 找不到或已领取时返回 null。
     */
    CompletableFuture<String> claimAttachmentAsync(UUID playerId, String id) {
        return submit(() -> withPlayerLock(playerId, () -> {
            List<MailMessage> messages = listNow(playerId);
            for (int index = 0; index < messages.size(); index++) {
                MailMessage message = messages.get(index);
                if (matches(message, id) && !message.attachment().isBlank() && !message.attachmentClaimed()) {
                    messages.set(index, message.markAttachmentClaimed());
                    saveNow(playerId, messages);
                    // Returns the attachment of the message as it was before marking; the stored
                    // copy keeps the same data, now flagged as claimed.
                    return message.attachment();
                }
            }
            return null;
        }));
    }

    /** 把一件附件追加到该玩家的待领取附件列表。 */
    CompletableFuture<Void> returnAttachmentAsync(UUID playerId, String serializedItem) {
        return submit(() -> {
            // Uses its own lock rather than a player stripe because every player's pending items
            // live in one shared file.
            synchronized (pendingAttachmentLock) {
                YamlConfiguration pending = loadPendingAttachments();
                List<String> items = pending.getStringList("items." + playerId);
                items.add(serializedItem);
                pending.set("items." + playerId, items);
                savePendingAttachments(pending);
            }
            return null;
        });
    }

    /** 取出并删除该玩家的全部待领取附件。 */
    CompletableFuture<List<String>> takePendingAttachmentsAsync(UUID playerId) {
        return submit(() -> {
            synchronized (pendingAttachmentLock) {
                YamlConfiguration pending = loadPendingAttachments();
                // Copied into a fresh list so the returned value does not depend on the
                // configuration object.
                List<String> items = new ArrayList<>(pending.getStringList("items." + playerId));
                // Nothing pending means nothing to remove, so the file is left unwritten.
                if (items.isEmpty()) {
                    return items;
                }
                // Setting the key to null deletes it, so these items can be taken only once.
                pending.set("items." + playerId, null);
                savePendingAttachments(pending);
                return items;
            }
        });
    }

    /**
     * Marks the first match read and always saves, even if it was already read; completes with
     * null when no message matches.
     */
    CompletableFuture<MailMessage> readAsync(UUID playerId, String id) {
        return submit(() -> withPlayerLock(playerId, () -> {
            List<MailMessage> messages = listNow(playerId);
            for (int index = 0; index < messages.size(); index++) {
                MailMessage message = messages.get(index);
                if (matches(message, id)) {
                    MailMessage read = message.markRead();
                    messages.set(index, read);
                    saveNow(playerId, messages);
                    return read;
                }
            }
            return null;
        }));
    }

    CompletableFuture<Boolean> removeAsync(UUID playerId, String id) {
        return submit(() -> withPlayerLock(playerId, () -> {
            List<MailMessage> messages = listNow(playerId);
            // Removes every message that matches, so a short prefix can delete several messages at
            // once; the file is rewritten only if something was removed.
            boolean changed = messages.removeIf(message -> matches(message, id));
            if (changed) {
                saveNow(playerId, messages);
            }
            return changed;
        }));
    }

    CompletableFuture<Void> clearAsync(UUID playerId) {
        return submit(() -> withPlayerLock(playerId, () -> {
            // Clearing writes an empty inbox file instead of deleting the file.
            saveNow(playerId, List.of());
            return null;
        }));
    }

    CompletableFuture<Integer> countAsync(UUID playerId) {
        return submit(() -> withPlayerLock(playerId, () -> listNow(playerId).size()));
    }

    CompletableFuture<Integer> unreadCountAsync(UUID playerId) {
        return submit(() -> withPlayerLock(playerId, () -> (int) listNow(playerId).stream()
                .filter(message -> !message.read())
                .count()));
    }

    /**
     * Turns a rejected submission into a failed future so callers always get a future back.
     */
    private <T> CompletableFuture<T> submit(Supplier<T> operation) {
        try {
            return CompletableFuture.supplyAsync(operation, ioExecutor);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    private <T> T withPlayerLock(UUID playerId, Supplier<T> action) {
        // Masking the sign bit keeps the index non-negative: a hashCode of -5 becomes 2147483643,
        // and 2147483643 % 64 is 59.
        Object lock = playerLocks[(playerId.hashCode() & Integer.MAX_VALUE) % playerLocks.length];
        synchronized (lock) {
            return action.get();
        }
    }

    /**
     * A missing file returns an empty mutable list because the add methods append to the result.
     * Missing keys fall back to defaults, such as sent-at reading as 0.
     */
    private List<MailMessage> listNow(UUID playerId) {
        File file = file(playerId);
        if (!file.isFile()) {
            return new ArrayList<>();
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException("Could not read mail for " + playerId, exception);
        }
        List<MailMessage> result = new ArrayList<>();
        ConfigurationSection messages = yaml.getConfigurationSection("messages");
        if (messages == null) {
            return result;
        }
        for (String id : messages.getKeys(false)) {
            ConfigurationSection section = messages.getConfigurationSection(id);
            // Entries under messages that are not sections are skipped rather than failing the
            // whole read.
            if (section == null) {
                continue;
            }
            result.add(new MailMessage(
                    id,
                    section.getString("sender", "未知"),
                    section.getString("subject", ""),
                    section.getString("content", ""),
                    section.getLong("sent-at"),
                    section.getBoolean("read"),
                    section.getBoolean("claimable", false),
                    section.getBoolean("claimed", false),
                    section.getString("claim-command", ""),
                    section.getString("attachment", ""),
                    section.getBoolean("attachment-claimed", false)
            ));
        }
        // Newest first; this order also decides which message a prefix match hits first in the
        // claim and read methods.
        result.sort(Comparator.comparingLong(MailMessage::sentAt).reversed());
        return result;
    }

    /**
     * Rebuilds the whole file from the list, so any stored key that MailMessage does not carry is
     * dropped on the next save.
     */
    private void saveNow(UUID playerId, List<MailMessage> messages) {
        YamlConfiguration yaml = new YamlConfiguration();
        for (MailMessage message : messages) {
            String path = "messages." + message.id();
            yaml.set(path + ".sender", message.sender());
            yaml.set(path + ".subject", message.subject());
            yaml.set(path + ".content", message.content());
            yaml.set(path + ".sent-at", message.sentAt());
            yaml.set(path + ".read", message.read());
            yaml.set(path + ".claimable", message.claimable());
            yaml.set(path + ".claimed", message.claimed());
            yaml.set(path + ".claim-command", message.claimCommand());
            yaml.set(path + ".attachment", message.attachment());
            yaml.set(path + ".attachment-claimed", message.attachmentClaimed());
        }
        File target = file(playerId);
        // The temporary name is per player, so saves for different players on the two threads
        // never write the same temporary file.
        File temporary = new File(directory, playerId + ".yml.tmp");
        try {
            yaml.save(temporary);
            try {
                Files.move(temporary.toPath(), target.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporary.toPath(), target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save mail for " + playerId, exception);
        }
    }

    private YamlConfiguration loadPendingAttachments() {
        YamlConfiguration yaml = new YamlConfiguration();
        if (!pendingAttachmentsFile.isFile()) {
            return yaml;
        }
        try {
            yaml.load(pendingAttachmentsFile);
            return yaml;
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException("Could not read pending attachments", exception);
        }
    }

    private void savePendingAttachments(YamlConfiguration yaml) {
        // Same temporary-file-then-move scheme as saveNow; callers hold pendingAttachmentLock, so
        // only one write uses this temporary name at a time.
        File temporary = new File(directory, "pending-attachments.yml.tmp");
        try {
            yaml.save(temporary);
            try {
                Files.move(temporary.toPath(), pendingAttachmentsFile.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporary.toPath(), pendingAttachmentsFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save pending attachments", exception);
        }
    }

    private boolean matches(MailMessage message, String id) {
        // Accepts a full id ignoring case, or a case-sensitive prefix: with id "3f2a…", the input
        // "3f2a" matches but "3F2A" does not.
        return message.id().equalsIgnoreCase(id) || message.id().startsWith(id);
    }

    private File file(UUID playerId) {
        return new File(directory, playerId + ".yml");
    }

    @Override
    public void close() {
        // Stops new submissions, waits up to 30 seconds for queued I/O, then interrupts what
        // remains; an interrupt while waiting forces shutdown and restores the flag.
        ioExecutor.shutdown();
        try {
            if (!ioExecutor.awaitTermination(30, TimeUnit.SECONDS)) {
                ioExecutor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            ioExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
