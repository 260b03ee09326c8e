// Stand-in for the Bukkit API (the Paper server's jar is not served here): the window a player has open.
package org.bukkit.inventory;

public record InventoryView(Inventory getTopInventory) {
}
