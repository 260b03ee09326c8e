/*
 * Exercises the mailadmin console commands and the admin GUI end to end. Each test starts a Host
 * on a fresh temp folder, sometimes with config lines, types lines that the Host runs one at a
 * time and waits out, then checks what the console or a player was told and what the per-player
 * inbox YAML files hold. consoleTold is the console counterpart of Host.told.
 */
package com.jalvelin.xvmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminTest {
    @TempDir
    File folder;

    /**
     * Passes when any console message contains the text; on failure the message lists everything
     * the console received.
     */
    private static void consoleTold(Host host, String text) {
        assertTrue(host.server.getConsoleSender().getMessages().stream().anyMatch(message -> message.contains(text)),
                () -> "console was not told \"" + text + "\": " + host.server.getConsoleSender().getMessages());
    }

    @Test
    void sendChecksTheOnlineWordAndSkipsModeration() {
        try (Host host = Host.start(folder, "moderation:\n  local-rules: true\n")) {
            // Reader2 joins and quits so it has a profile but is offline; "send online" is refused
            // for it, an unknown name has no profile, and "send offline" delivers even though the
            // subject holds a blocked term with local rules on, so admin sends skip moderation.
            // Words after the subject form the content.
            host.lines("join Reader2", "quit Reader2", "mailadmin send online Reader2 Hi hello", "mailadmin send Nobody Hi x",
                    "mailadmin send offline Reader2 外挂 hello there");
            consoleTold(host, "该玩家当前不在线。");
            consoleTold(host, "找不到该玩家档案");
            consoleTold(host, "邮件已投递给 Reader2（离线收件箱）。");
            String id = host.mailIds("Reader2").get(0);
            assertEquals("服务器", host.inbox("Reader2").getString("messages." + id + ".sender"));
            assertEquals("hello there", host.inbox("Reader2").getString("messages." + id + ".content"));
            // Once Reader2 is online, "send offline" is refused and the inbox still holds the
            // single earlier mail.
            host.lines("join Reader2", "mailadmin send offline Reader2 Hi x");
            consoleTold(host, "该玩家当前在线");
            assertEquals(1, host.mailIds("Reader2").size());
        }
    }

    @Test
    void recentSendReachesPlayersSeenInTheLastDaysAfterARestart() throws Exception {
        // The first run records both players; players.yml is then edited while the server is
        // stopped, so the second start reads Old as last seen three days ago (3 × 86,400,000 ms).
        Host first = Host.start(folder).lines("join Reader2", "join Old", "quit Old");
        first.stop();
        File players = new File(folder, "players.yml");
        YamlConfiguration known = YamlConfiguration.loadConfiguration(players);
        known.set("players." + first.server.idOf("Old") + ".last-played", System.currentTimeMillis() - 3 * 86_400_000L);
        known.save(players);
        try (Host host = Host.start(folder)) {
            // 0 is outside 1 to 3650 and x is not an integer; with 2 days only Reader2 qualifies,
            // giving 1 of 1.
            host.lines("mailadmin recent 0 News hello", "mailadmin recent x News hello", "mailadmin recent 2 News hello all");
            consoleTold(host, "天数范围为 1 到 3650。");
            consoleTold(host, "天数必须是正整数。");
            consoleTold(host, "成功 1/1 封。");
            // 3650 days also covers Old, giving 2 of 2, and Reader2 now holds both recent mails.
            host.lines("mailadmin recent 3650 Again hi");
            consoleTold(host, "成功 2/2 封。");
            assertEquals(2, host.mailIds("Reader2").size());
        }
    }

    @Test
    void claimTemplateMustHoldPlayerOnceAndSafeCharacters() {
        try (Host host = Host.start(folder)) {
            // A claim before any template is set is refused; the four templates after it are each
            // rejected: no {player}, {player} twice, a semicolon, and a leading slash.
            host.lines("join Reader2", "mailadmin claim Reader2 Reward x", "mailadmin claimcommand give diamond 1",
                    "mailadmin claimcommand give {player} {player}", "mailadmin claimcommand give {player} diamond;op",
                    "mailadmin claimcommand /give {player} diamond");
            consoleTold(host, "请先在管理 GUI 中设置有效领取命令模板");
            assertEquals(4, host.server.getConsoleSender().getMessages().stream().filter(message -> message.contains("命令模板无效")).count());
            // After a valid template is set, the claim mail stores the template with {player}
            // still unexpanded and marks the mail claimable.
            host.lines("mailadmin claimcommand give {player} diamond 1", "mailadmin claim Nobody Reward x", "mailadmin claim Reader2 Reward Enjoy");
            consoleTold(host, "找不到该玩家档案。");
            consoleTold(host, "领取邮件已发送给 Reader2。");
            String id = host.mailIds("Reader2").get(0);
            assertEquals("give {player} diamond 1", host.inbox("Reader2").getString("messages." + id + ".claim-command"));
            assertTrue(host.inbox("Reader2").getBoolean("messages." + id + ".claimable"));
        }
    }

    @Test
    void listallCountsAndClearallEmpties() {
        try (Host host = Host.start(folder)) {
            host.lines("join Reader2", "mailadmin send Reader2 A a", "mailadmin send Reader2 B b");
            // Reading one of the two mails leaves listall reporting 2 mails with 1 unread.
            host.lines("as Reader2 mail read " + host.mailIds("Reader2").get(0), "mailadmin listall Reader2", "mailadmin listall Nobody");
            consoleTold(host, "Reader2 邮件数: 2，未读: 1");
            consoleTold(host, "找不到该玩家档案。");
            host.lines("mailadmin clearall Reader2");
            assertEquals(List.of(), host.mailIds("Reader2"));
        }
    }

    @Test
    void reloadReadsTheFileAndBringsBackRemovedKeys() throws Exception {
        try (Host host = Host.start(folder)) {
            File config = host.data("config.yml");
            // Deleting the max-inbox-size line and setting daily-free-limit to 0 on disk shows
            // that reload both reads the file and writes the missing key back with 200, while
            // Sender1's send is refused for the exhausted free limit.
            Files.writeString(config.toPath(), Files.readString(config.toPath())
                    .replace("  max-inbox-size: 200\n", "").replace("daily-free-limit: 10", "daily-free-limit: 0"));
            host.lines("join Sender1", "mailadmin reload", "as Sender1 mail send Sender1 hi");
            consoleTold(host, "配置已重载。");
            host.told("Sender1", "今日免费发送次数已用完");
            assertEquals(200, host.yaml("config.yml").getInt("mail.max-inbox-size"));
        }
    }

    @Test
    void adminScreensWriteLookUpReadDeleteAndClear() {
        try (Host host = Host.start(folder)) {
            // The admin writes a notice to Reader2 through GUI slot 20 and three chat lines, and
            // Reader2, holding two diamonds, sends itself a Gift through its own menu's slot 33.
            host.lines("join Reader2", "join Admin", "op Admin", "as Admin mailadmin", "click Admin 20", "chat Admin Reader2",
                    "chat Admin Notice", "chat Admin server text", "hand Reader2 diamond 2", "as Reader2 mail", "click Reader2 33",
                    "chat Reader2 Reader2", "chat Reader2 Gift", "chat Reader2 to myself");
            host.told("Admin", "邮件已发送给 Reader2。");
            // Slot 22 looks up an inbox by chat; "nobody" is refused, while the lowercase
            // "reader2" opens Reader2's inbox.
            host.lines("as Admin mailadmin", "click Admin 22", "chat Admin nobody", "chat Admin reader2");
            host.told("Admin", "找不到该玩家档案，请重新输入玩家名");
            assertEquals("玩家邮箱", host.menu("Admin"));
            // The two mails' slot order is not fixed, so the Gift's slot is found by its display
            // name.
            int gift = "Gift".equals(host.slot("Admin", 0)) ? 0 : 1;
            host.lines("click Admin " + gift);
            assertEquals("管理邮件", host.menu("Admin"));
            assertEquals("DIAMOND", host.player("Admin").getOpenInventory().getTopInventory().getItem(13).getType().name());
            // After clicks 13 and 49 the Gift mail is gone, its diamonds are not in the admin's
            // first slot, and only the server notice remains.
            host.lines("click Admin 13", "click Admin 49");
            assertNull(host.player("Admin").getInventory().getItem(0));
            assertEquals(1, host.mailIds("Reader2").size());
            assertEquals("服务器", host.inbox("Reader2").getString("messages." + host.mailIds("Reader2").get(0) + ".sender"));
            // These four clicks empty Reader2's inbox; 49 and 24 then return to the main screen
            // and reload the configuration.
            host.lines("click Admin 47", "click Admin 15", "click Admin 47", "click Admin 11");
            assertEquals(List.of(), host.mailIds("Reader2"));
            host.lines("click Admin 49", "click Admin 24");
            host.told("Admin", "配置已重载。");
        }
    }

    @Test
    void adminScreensRecentAndRewardMailByChat() {
        try (Host host = Host.start(folder)) {
            // Slot 31 refuses reward mail until slot 33 gets a valid template; "give apple" lacks
            // {player} and is rejected, after which slot 31 sends a reward by chat.
            host.lines("join Reader2", "join Admin", "op Admin", "as Admin mailadmin", "click Admin 31");
            host.told("Admin", "请先设置有效的领取命令模板。");
            host.lines("click Admin 33", "chat Admin give apple", "as Admin mailadmin", "click Admin 33", "chat Admin give {player} apple 2",
                    "click Admin 31", "chat Admin Reader2", "chat Admin Apples", "chat Admin two apples");
            host.told("Admin", "命令模板无效");
            host.told("Admin", "领取邮件已发送给 Reader2。");
            // Slot 29 refuses 4000 days, then sends to everyone seen in one day, Reader2 and the
            // admin, so 2 of 2 succeed and Reader2 holds the reward plus this mail.
            host.lines("as Admin mailadmin", "click Admin 29", "chat Admin 4000", "chat Admin 1", "chat Admin Recent", "chat Admin hello");
            host.told("Admin", "请输入 1 到 3650 之间的整数天数。");
            host.told("Admin", "成功 2/2 封。");
            assertEquals(2, host.mailIds("Reader2").size());
        }
    }
}
