/*
 * Public entry point for other plugins: each method forwards to XvMailPlugin or its store and
 * returns its future unchanged, except isSmtpEnabled, which answers at once. The constructor is
 * package-private, so only code in this package creates instances. Mail addressed to players goes
 * through plugin.sendMail, and the real-email methods go through the plugin's SMTP delegates.
 */
package com.jalvelin.xvmail;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class XvMailAPI {
    private final XvMailPlugin plugin;

    XvMailAPI(XvMailPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Uses a fixed system sender label in place of a player name.
     */
    public CompletableFuture<Boolean> sendSystemMail(String recipient, String subject, String content) {
        return plugin.sendMail("系统", recipient, subject, content);
    }

    public CompletableFuture<Boolean> sendInGameMail(String sender, String recipient,
                                                     String subject, String content) {
        return plugin.sendMail(sender, recipient, subject, content);
    }

    /**
     * Same result as sendSystemMail; only the overload with an explicit sender uses a player name.
     */
    public CompletableFuture<Boolean> sendInGameMail(String recipient, String subject, String content) {
        return sendSystemMail(recipient, subject, content);
    }

/**
 * Counted by the store without blocking the caller.
 */
public CompletableFuture<Integer> getUnreadMailCount(UUID playerId) {
        return plugin.store().unreadCountAsync(playerId);
    }

    public CompletableFuture<Boolean> sendRealEmail(String player, String subject, String content) {
        return plugin.sendRealEmail(player, subject, content);
    }

    public CompletableFuture<Boolean> sendRealEmailToAddress(String email, String subject,
                                                             String content) {
        return plugin.sendRealEmailToAddress(email, subject, content);
    }

    public CompletableFuture<Boolean> sendMailWithRealEmail(String sender, String player,
                                                            String subject, String content) {
        return plugin.sendMailWithRealEmail(sender, player, subject, content);
    }

    public CompletableFuture<Boolean> isEmailBound(String player) {
        return plugin.isEmailBound(player);
    }

    public CompletableFuture<String> getBoundEmail(String player) {
        return plugin.getBoundEmail(player);
    }

    /**
     * Synchronous and reflects the settings as last refreshed.
     */
    public boolean isSmtpEnabled() {
        return plugin.isSmtpEnabled();
    }
}
