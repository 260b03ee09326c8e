/*
 * Tests paid sending with mail sendex, which charges a fixed cost in the configured currency
 * (Vault money by default, or PlayerPoints) and refunds it when delivery fails. The money and
 * points helpers read balances straight from the services the host registers, so the tests assert
 * the actual charge and not just the messages. Each test starts its host in a fresh temporary
 * folder, with optional YAML overrides.
 */
package com.jalvelin.xvmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import host.PlayerPoints;
import net.milkbowl.vault.economy.Economy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaymentTest {
    @TempDir
    File folder;

    private static double money(Host host, String name) {
        return host.server.getServicesManager().getRegistration(Economy.class).getProvider()
                .getBalance(host.server.getOfflinePlayer(host.server.idOf(name)));
    }

    private static int points(Host host, String name) {
        return ((PlayerPoints) host.server.getPluginManager().getPlugin("PlayerPoints")).getAPI().look(host.server.idOf(name));
    }

    @Test
    void paidSendChargesVaultOnceAndRefusesWithoutMoney() {
        try (Host host = Host.start(folder)) {
            host.lines("join Sender1", "join Reader2", "as Sender1 mail sendex Reader2 no money");
            host.told("Sender1", "扣费失败：Vault 扣款未成功");
            assertEquals(0, host.mailIds("Reader2").size());
            // The balance goes from 250 to 150, so the default cost is 100 and it is taken once.
            host.lines("money Sender1 250", "as Sender1 mail sendex Reader2 paid hello");
            host.told("Sender1", "邮件已发送。 已扣除 100.0。");
            assertEquals(150.0, money(host, "Sender1"));
            assertEquals(1, host.mailIds("Reader2").size());
            // The paid quota counts only this send; the earlier failed charge used no slot.
            assertEquals(1, host.yaml("daily_quotas.yml").getInt("players." + host.server.idOf("Sender1") + ".paid"));
        }
    }

    @Test
    void failedPaidDeliveryRefundsAndReleasesTheSlot() {
        try (Host host = Host.start(folder, "sending:\n  daily-paid-limit: 1\n")) {
            // "Nobody" has no profile, so delivery fails. The test expects the balance back at 150
            // and a message saying the fee was returned.
            host.lines("join Sender1", "join Reader2", "money Sender1 150", "as Sender1 mail sendex Nobody hello");
            host.told("Sender1", "发送失败，未扣除发送次数且已退回费用");
            assertEquals(150.0, money(host, "Sender1"));
            // With a limit of 1, the first real send succeeds and takes 150 down to 50, and the
            // second is refused. This shows the failed attempt released its slot.
            host.lines("as Sender1 mail sendex Reader2 hello", "as Sender1 mail sendex Reader2 again");
            host.told("Sender1", "今日付费发送次数已用完。");
            assertEquals(50.0, money(host, "Sender1"));
        }
    }

    @Test
    void paidMenuWithPlayerPointsRoundsUpAndRefundsAFullInbox() {
        // The cost is 2.1 points: the message shows 2.1, but the balance goes from 5 to 2. So a
        // fractional cost is rounded up to 3 whole points.
        try (Host host = Host.start(folder, "sending:\n  currency: playerpoints\n  paid-cost: 2.1\nmail:\n  max-inbox-size: 1\n")) {
            assertTrue(host.server.getLog().stream().anyMatch(line -> line.contains("付费发送货币=playerpoints：PlayerPoints 已启用")));
            host.lines("join Sender1", "join Reader2", "points Sender1 5", "as Sender1 mail", "click Sender1 35",
                    "chat Sender1 Reader2", "chat Sender1 Paid", "chat Sender1 via menu");
            host.told("Sender1", "已扣除 2.1。");
            assertEquals(2, points(host, "Sender1"));
            // Reader2 already holds the menu mail and the inbox limit is 1, so this send fails and
            // the 3 points come back.
            host.lines("points Sender1 5", "as Sender1 mail sendex Reader2 inbox is full now");
            host.told("Sender1", "且已退回费用");
            assertEquals(5, points(host, "Sender1"));
            // 2 points are below the rounded cost of 3, so the charge fails and no second mail
            // appears.
            host.lines("points Sender1 2", "as Sender1 mail sendex Reader2 not enough");
            host.told("Sender1", "扣费失败：PlayerPoints 扣除失败");
            assertEquals(1, host.mailIds("Reader2").size());
        }
    }
}
