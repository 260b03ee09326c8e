// Stand-in for the Bukkit API (the Paper server's jar is not served here): the item types this plug-in and the host use.
package org.bukkit;

public enum Material {
    AIR, ARROW, APPLE, BARRIER, BOOKSHELF, BREAD, CHEST, CHEST_MINECART, CLOCK, COBBLESTONE, COMMAND_BLOCK,
    COMPARATOR, DIAMOND, DIRT, EMERALD, GOLD_INGOT, IRON_INGOT, LIME_CONCRETE, MINECART, NAME_TAG, OAK_DOOR,
    OAK_LOG, PAPER, PLAYER_HEAD, RED_CONCRETE, STONE, WRITABLE_BOOK;

    public boolean isAir() {
        return this == AIR;
    }
}
