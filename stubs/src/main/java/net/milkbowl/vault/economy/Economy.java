// Stand-in for Vault and an economy plug-in behind it (not served by any registry here): one balance per player.
package net.milkbowl.vault.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public class Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0D);
    }

    public void setBalance(UUID player, double amount) {
        balances.put(player, amount);
    }

    /** Fails, changing nothing, for a negative amount or one beyond the balance. */
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0 || amount > balance) return new EconomyResponse(false);
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(true);
    }

    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(false);
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(true);
    }
}
