/*
 * Exercises the chest menus: paging the inbox, the read view, delete and clear confirmations,
 * writing mail through chat prompts, attachments, templates and claimable rewards. Clicks use raw
 * slot numbers, so the tests depend on the menu layout. For example, 20 opens the inbox from the
 * main menu, 45 and 53 turn pages, 49 goes back from the inbox or deletes in the read view, and 13
 * and 31 claim an attachment or a reward. host.menu and host.slot read the open title and an
 * item's name to confirm where a click led.
 */
package com.jalvelin.xvmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerScreensTest {
    @TempDir
    File folder;

    @Test
    void inboxPagesReadViewAndDelete() throws Exception {
        try (Host host = Host.start(folder)) {
            host.lines("join Reader2");
            // Forty-five short mails fill the first page exactly, and the long mail below pushes
            // onto a second page.
            for (int index = 0; index < 45; index++) host.plugin().sendAdminMail("服务器", "Reader2", "Notice", "short").get();
            // 800 characters make 25 lines of 32. The read view cuts the text off, ending one
            // 32-character line with an ellipsis.
            host.plugin().sendAdminMail("服务器", "Reader2", "Long", "x".repeat(32 * 25)).get();
            host.lines("as Reader2 mail", "click Reader2 20");
            assertEquals("我的收件箱", host.menu("Reader2"));
            assertEquals("下一页", host.slot("Reader2", 53));
            // The first page has no previous-page button.
            assertNull(host.slot("Reader2", 45));
            host.lines("click Reader2 53");
            assertEquals("上一页", host.slot("Reader2", 45));
            assertEquals("Notice", host.slot("Reader2", 0));
            // Page two holds only the long mail.
            assertNull(host.slot("Reader2", 1));
            host.lines("click Reader2 45", "click Reader2 0");
            assertEquals("邮件详情", host.menu("Reader2"));
            List<String> lore = host.player("Reader2").getOpenInventory().getTopInventory().getItem(22).getItemMeta().getLore();
            assertEquals("§f" + "x".repeat(32) + "…", lore.get(25));
            // The last lore line gives the read command for seeing the full text.
            assertTrue(lore.get(lore.size() - 1).startsWith("§f/mail read "));
            host.lines("click Reader2 49");
            host.told("Reader2", "邮件已删除。");
            assertEquals(45, host.mailIds("Reader2").size());
            host.lines("click Reader2 0", "click Reader2 45");
            assertEquals("我的收件箱", host.menu("Reader2"));
            // In the inbox, 49 returns to the main menu.
            host.lines("click Reader2 49");
            assertEquals("邮件中心", host.menu("Reader2"));
        }
    }

    @Test
    void clearConfirmationCancelsOrEmpties() {
        try (Host host = Host.start(folder)) {
            host.lines("join Sender1", "join Reader2", "as Sender1 mail send Reader2 hi", "as Reader2 mail", "click Reader2 20",
                    "click Reader2 47");
            assertEquals("确认清空邮箱", host.menu("Reader2"));
            // Slot 15 cancels, reopens the inbox and keeps the mail.
            host.lines("click Reader2 15");
            assertEquals("我的收件箱", host.menu("Reader2"));
            assertEquals(1, host.mailIds("Reader2").size());
            // From the main menu, 24 opens the same confirmation, and 11 confirms it.
            host.lines("click Reader2 49", "click Reader2 24", "click Reader2 11");
            host.told("Reader2", "邮箱已清空。");
            assertEquals(List.of(), host.mailIds("Reader2"));
        }
    }

    @Test
    void writeByChatAsksAgainOnMistakesAndCancelGoesBack() {
        try (Host host = Host.start(folder, "mail:\n  subject-max-length: 5\n")) {
            // Slot 22 starts writing by chat. An unknown name asks for the recipient again instead
            // of ending the prompt.
            host.lines("join Sender1", "join Reader2", "as Sender1 mail", "click Sender1 22", "chat Sender1 Nobody");
            host.told("Sender1", "找不到该玩家，请重新输入收件人");
            // A blank line and a subject over the 5-character limit are both refused at the
            // subject step. The next lines, "Hi" and "the body", then finish the mail.
            host.lines("chat Sender1 Reader2", "chat Sender1  ", "chat Sender1 too long subject");
            host.told("Sender1", "内容不能为空");
            host.told("Sender1", "主题过长（上限 5 字）");
            host.lines("chat Sender1 Hi", "chat Sender1 the body");
            host.told("Sender1", "邮件已发送。");
            assertEquals("the body", host.inbox("Reader2").getString("messages." + host.mailIds("Reader2").get(0) + ".content"));
            // Typing "cancel" at a prompt ends writing and reopens the main menu.
            host.lines("as Sender1 mail", "click Sender1 22", "chat Sender1 cancel");
            host.told("Sender1", "操作已取消。");
            assertEquals("邮件中心", host.menu("Sender1"));
        }
    }

    @Test
    void attachmentIsTakenAtSendAndClaimedOnce() {
        try (Host host = Host.start(folder)) {
            host.lines("join Sender1", "join Reader2", "hand Sender1 diamond 5", "as Sender1 mail", "click Sender1 33",
                    "chat Sender1 Reader2", "chat Sender1 Gift", "chat Sender1 for you");
            assertTrue(host.player("Sender1").getInventory().getItemInMainHand().getType().isAir());
            // The second click on 13 finds the attachment already claimed, so the inventory gets
            // one stack only.
            host.lines("as Reader2 mail", "click Reader2 20", "click Reader2 0", "click Reader2 13", "click Reader2 13");
            host.told("Reader2", "附件已放入背包");
            host.told("Reader2", "附件已领取或不存在。");
            assertEquals(new ItemStack(Material.DIAMOND, 5), host.player("Reader2").getInventory().getItem(0));
            assertNull(host.player("Reader2").getInventory().getItem(1));
        }
    }

    @Test
    void attachmentChangedInHandOrRefusedSendKeepsTheItem() {
        // An inbox limit of 0 makes every delivery fail; the second half of the test relies on
        // this.
        try (Host host = Host.start(folder, "mail:\n  max-inbox-size: 0\n")) {
            host.lines("join Sender1", "join Reader2", "hand Sender1 diamond 5", "as Sender1 mail", "click Sender1 33",
                    "chat Sender1 Reader2", "chat Sender1 Gift", "hand Sender1 diamond 4", "chat Sender1 for you");
            host.told("Sender1", "主手物品已变化，附件邮件未发送。");
            assertEquals(new ItemStack(Material.DIAMOND, 4), host.player("Sender1").getInventory().getItemInMainHand());
            // The inbox is full: the send fails and the item comes back.
            host.lines("as Sender1 mail", "click Sender1 33", "chat Sender1 Reader2", "chat Sender1 Gift", "chat Sender1 for you");
            host.told("Sender1", "发送失败");
            assertEquals(new ItemStack(Material.DIAMOND, 4), host.player("Sender1").getInventory().getItem(0));
        }
    }

    @Test
    void templateMenuSendsToTheTypedPlayer() {
        try (Host host = Host.start(folder)) {
            // Slot 37 opens the template list. Choosing an entry then asks for the recipient by
            // chat.
            host.lines("join Sender1", "join Reader2", "as Sender1 mail", "click Sender1 37");
            assertEquals("welcome", host.slot("Sender1", 0));
            host.lines("click Sender1 0", "chat Sender1 Reader2");
            assertEquals("欢迎 Reader2", host.inbox("Reader2").getString("messages." + host.mailIds("Reader2").get(0) + ".subject"));
            // With xvmail.send denied, the template send is refused and the count stays at 1.
            host.lines("deny Sender1 xvmail.send", "as Sender1 mail", "click Sender1 37", "click Sender1 0", "chat Sender1 Reader2");
            host.told("Sender1", "你没有权限执行此操作。");
            assertEquals(1, host.mailIds("Reader2").size());
        }
    }

    @Test
    void rewardIsClaimedOnceFromTheReadView() {
        try (Host host = Host.start(folder)) {
            host.lines("join Reader2", "mailadmin claimcommand give {player} emerald 3", "mailadmin claim Reader2 Reward Enjoy",
                    "as Reader2 mail", "click Reader2 20", "click Reader2 0", "click Reader2 31", "click Reader2 31");
            host.told("Reader2", "领取成功。");
            host.told("Reader2", "该邮件已领取或不存在。");
            assertEquals(new ItemStack(Material.EMERALD, 3), host.player("Reader2").getInventory().getItem(0));
            assertNull(host.player("Reader2").getInventory().getItem(1));
            // After the claim, the button reads as claimed.
            assertEquals("已领取", host.slot("Reader2", 31));
        }
    }
}
