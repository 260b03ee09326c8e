// Stand-in for the Bukkit API (the Paper server's jar is not served here): the one world, where dropped items are printed.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        System.out.println("[" + name + "] dropped " + item.describe() + " at "
                + (int) location.x() + "," + (int) location.y() + "," + (int) location.z());
    }
}
