/*
 * Checks plain player sending with mail send: what the stored mail holds, that a recipient who
 * joined before and went offline still receives it, and that refused sends give back the day's
 * free slot. Config overrides passed to Host.start set tight limits, so each refusal is reached
 * with short input.
 */
package com.jalvelin.xvmail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SendTest {
    @TempDir
    File folder;

    @Test
    void playerMailIsStoredInTheRecipientsInboxAndTheRecipientIsTold() {
        try (Host host = Host.start(folder)) {
            host.lines("join Sender1", "join Reader2", "as Sender1 mail send Reader2 hello there");
            host.told("Sender1", "邮件已发送。");
            host.told("Reader2", "你收到一封新邮件");
            ConfigurationSection messages = host.inbox("Reader2").getConfigurationSection("messages");
            assertEquals(1, messages.getKeys(false).size());
            ConfigurationSection mail = messages.getConfigurationSection(messages.getKeys(false).iterator().next());
            assertEquals("Sender1", mail.getString("sender"));
            // With no subject given, the subject is built from the sender's name.
            assertEquals("来自 Sender1", mail.getString("subject"));
            assertEquals("hello there", mail.getString("content"));
            // A player who joined before and left still gets mail.
            host.lines("quit Reader2", "as Sender1 mail send reader2 while you were away");
            assertEquals(2, host.inbox("Reader2").getConfigurationSection("messages").getKeys(false).size());
        }
    }

    @Test
    void refusedSendsReleaseTheDaysSlotAndTellTheSenderWhy() throws Exception {
        try (Host host = Host.start(folder, "sending:\n  daily-free-limit: 1\nmail:\n  content-max-length: 10\n")) {
            host.lines("join Sender1", "join Reader2", "as Sender1 mail send Nobody hello");
            // An unknown recipient is refused before any delivery.
            host.told("Sender1", "找不到收件人档案 Nobody");
            // "this is far too long" exceeds the 10-character content limit.
            host.lines("as Sender1 mail send Reader2 this is far too long");
            host.told("Sender1", "超过长度限制");
            // Neither refusal used the single free slot, so the count is still 0.
            assertEquals(0, host.yaml("daily_quotas.yml").getInt("players." + host.server.idOf("Sender1") + ".free"));
            // The first send takes the slot and the second hits the limit, leaving one mail.
            host.lines("as Sender1 mail send Reader2 hi", "as Sender1 mail send Reader2 again");
            host.told("Sender1", "今日免费发送次数已用完");
            assertEquals(1, host.inbox("Reader2").getConfigurationSection("messages").getKeys(false).size());
        }
    }
}
