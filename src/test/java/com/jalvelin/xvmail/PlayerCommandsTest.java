/*
 * Drives the player mail commands and tab completion through host lines: templates, list, read and
 * clear, the inbox limit, and permission checks. host.lines runs its arguments in order. The tests
 * check chat output with host.told and stored mail with mailIds and inbox, so each step is
 * verified both in messages and in saved state.
 */
package com.jalvelin.xvmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerCommandsTest {
    @TempDir
    File folder;

    @Test
    void templateFillsPlayerAndSenderAndUnknownKeysAreRefused() {
        try (Host host = Host.start(folder)) {
            // The unknown template key is refused, so only the welcome template produces mail, as
            // the final count of 1 confirms.
            host.lines("join Sender1", "join Reader2", "as Sender1 mail template welcome Reader2",
                    "as Sender1 mail template nosuch Reader2");
            host.told("Sender1", "找不到邮件模板: nosuch");
            ConfigurationSection mail = host.inbox("Reader2").getConfigurationSection("messages." + host.mailIds("Reader2").get(0));
            assertEquals("欢迎 Reader2", mail.getString("subject"));
            // The template puts the recipient's name at the start of the body and the sender's
            // name at the end.
            assertTrue(mail.getString("content").startsWith("Reader2，") && mail.getString("content").endsWith("—— Sender1"));
            assertEquals(1, host.mailIds("Reader2").size());
        }
    }

    @Test
    void listReadAndClearByIdOrAll() {
        try (Host host = Host.start(folder)) {
            host.lines("join Sender1", "join Reader2", "as Sender1 mail send Reader2 first", "as Sender1 mail send Reader2 second");
            List<String> ids = host.mailIds("Reader2");
            // The mail is picked by its content, not by its position in the id list.
            String first = ids.stream().filter(id -> host.inbox("Reader2").getString("messages." + id + ".content").equals("first"))
                    .findFirst().orElseThrow();
            // A 6-character prefix of the id is enough to read that mail; "nosuch" matches no
            // mail.
            host.lines("as Reader2 mail read " + first.substring(0, 6), "as Reader2 mail read nosuch", "as Reader2 mail list");
            host.told("Reader2", "§ffirst");
            host.told("Reader2", "§c找不到该邮件。");
            host.told("Reader2", "§6你的邮件 (2):");
            // The mail read is grey, the other is highlighted.
            host.told("Reader2", "§7" + first.substring(0, 8) + " ");
            String second = ids.stream().filter(id -> !id.equals(first)).findFirst().orElseThrow();
            // Each list line shows the first 8 characters of the mail's id followed by a space.
            host.told("Reader2", "§e" + second.substring(0, 8) + " ");
            // clear takes a full id, and "all" then removes the rest.
            host.lines("as Reader2 mail clear " + first);
            assertEquals(List.of(second), host.mailIds("Reader2"));
            host.lines("as Reader2 mail clear all");
            assertEquals(List.of(), host.mailIds("Reader2"));
        }
    }

    @Test
    void listShowsTheTenNewestOnly() throws Exception {
        try (Host host = Host.start(folder)) {
            host.lines("join Reader2");
            for (int index = 1; index <= 11; index++) {
                host.plugin().sendAdminMail("服务器", "Reader2", "Notice " + index, "text").get();
                // The 2 ms pause keeps the send times apart, so which ten mails are newest is
                // unambiguous.
                Thread.sleep(2);
            }
            host.lines("as Reader2 mail list");
            host.told("Reader2", "你的邮件 (11):");
            // The header plus ten lines makes 11. "Notice 1 ", the oldest, is missing, and its
            // trailing space keeps "Notice 10" and "Notice 11" from matching.
            assertEquals(11, host.messages("Reader2").stream().filter(message -> message.contains("Notice ") || message.contains("你的邮件")).count());
            assertTrue(host.messages("Reader2").stream().noneMatch(message -> message.contains("Notice 1 ")));
        }
    }

    @Test
    void fullInboxRefusesTheSend() {
        try (Host host = Host.start(folder, "mail:\n  max-inbox-size: 1\n")) {
            host.lines("join Sender1", "join Reader2", "as Sender1 mail send Reader2 one", "as Sender1 mail send Reader2 two");
            // The second send hits the inbox limit of 1 and is refused without using a free send,
            // so the quota stays at 1.
            host.told("Sender1", "发送失败，未扣除发送次数");
            assertEquals(1, host.mailIds("Reader2").size());
            assertEquals(1, host.yaml("daily_quotas.yml").getInt("players." + host.server.idOf("Sender1") + ".free"));
        }
    }

    @Test
    void tabCompletesSubcommandsAndTheOnlineWord() {
        try (Host host = Host.start(folder)) {
            host.lines("join Reader2");
            assertEquals(List.of("bindeamil", "bindemail"), host.server.tabComplete(host.player("Reader2"), "mail b"));
            // Completion filters by the typed prefix, so with nothing typed after "mail " all 11
            // subcommands are offered.
            assertEquals(11, host.server.tabComplete(host.player("Reader2"), "mail ").size());
            assertEquals(List.of("claim", "claimcommand", "clearall"), host.server.tabComplete(host.server.getConsoleSender(), "mailadmin c"));
            // After "send " the first argument offers the words online and offline, while listall
            // offers nothing.
            assertEquals(List.of("online", "offline"), host.server.tabComplete(host.server.getConsoleSender(), "mailadmin send "));
            assertEquals(List.of(), host.server.tabComplete(host.server.getConsoleSender(), "mailadmin listall "));
        }
    }

    @Test
    void playersNeedAdminForMailadminAndTheConsoleCannotUseMail() {
        try (Host host = Host.start(folder)) {
            host.lines("join Reader2", "as Reader2 mailadmin listall Reader2", "mail list");
            host.told("Reader2", "你没有权限执行此操作。");
            // The console's first message is the refusal for mail list, because the mailadmin line
            // came from the player.
            assertTrue(host.server.getConsoleSender().getMessages().get(0).contains("此命令仅限玩家使用"));
            // After op, the same command passes and reports a count of 0.
            host.lines("op Reader2", "as Reader2 mailadmin listall Reader2");
            host.told("Reader2", "Reader2 邮件数: 0");
        }
    }
}
