// Stand-in for the Bukkit API (the Paper server's jar is not served here): what owns an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
