/*
 * Covers what happens on join and in chat, and the public API. Tests queue mail and attachments
 * for an offline player and check the join reminder and the hand-out, show that chat is captured
 * only while a menu flow waits for input, and count unread mail sent through XvMailAPI.
 */
package com.jalvelin.xvmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Base64;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventsAndApiTest {
    @TempDir
    File folder;

    @Test
    void joinRemindsOfUnreadMailAndHandsOutKeptItems() throws Exception {
        try (Host host = Host.start(folder)) {
            host.lines("join Reader2", "quit Reader2", "mailadmin send Reader2 Hi hello");
            // Two apples are serialised and Base64-encoded, then queued as a returned attachment
            // while Reader2 is offline; on join they land in the first inventory slot and the
            // pending queue is empty.
            String kept = Base64.getEncoder().encodeToString(new ItemStack(Material.APPLE, 2).serializeAsBytes());
            host.plugin().store().returnAttachmentAsync(host.server.idOf("Reader2"), kept).get();
            host.lines("join Reader2");
            host.told("Reader2", "你有 1 封未读邮件");
            assertEquals(new ItemStack(Material.APPLE, 2), host.player("Reader2").getInventory().getItem(0));
            assertTrue(host.plugin().store().takePendingAttachmentsAsync(host.server.idOf("Reader2")).get().isEmpty());
        }
    }

    @Test
    void chatIsCapturedOnlyWhileAFlowWaitsAndQuitDropsTheFlow() {
        try (Host host = Host.start(folder)) {
            // Slot 22 starts a flow that takes the recipient from chat, so that line is not
            // broadcast; after quitting and rejoining, "Subject" is ordinary public chat and no
            // mail is created.
            host.lines("join Sender1", "join Reader2", "as Sender1 mail", "click Sender1 22", "chat Sender1 Reader2");
            assertFalse(host.messages("Reader2").stream().anyMatch(message -> message.contains("<Sender1>")));
            host.lines("quit Sender1", "join Sender1", "chat Sender1 Subject");
            host.told("Reader2", "<Sender1> Subject");
            assertEquals(0, host.mailIds("Reader2").size());
        }
    }

    @Test
    void apiSendsMailAndCountsUnread() throws Exception {
        try (Host host = Host.start(folder)) {
            host.lines("join Reader2");
            XvMailAPI api = XvMailPlugin.getAPI();
            // Both system mail and the two-argument sendInGameMail record the sender as system, so
            // 2 of the 3 unread mails come from it, while an unknown recipient gives false.
            assertTrue(api.sendSystemMail("Reader2", "System", "from the system").get());
            assertTrue(api.sendInGameMail("Quester", "Reader2", "Quest", "done").get());
            assertTrue(api.sendInGameMail("Reader2", "Plain", "no sender").get());
            assertFalse(api.sendSystemMail("Nobody", "System", "text").get());
            assertEquals(3, api.getUnreadMailCount(host.server.idOf("Reader2")).get());
            long fromSystem = host.mailIds("Reader2").stream()
                    .filter(id -> host.inbox("Reader2").getString("messages." + id + ".sender").equals("系统")).count();
            assertEquals(2, fromSystem);
        }
    }
}
