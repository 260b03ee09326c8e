// Stand-in for the Bukkit API (the Paper server's jar is not served here): an online player; messages and menus are printed.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player implements HumanEntity, OfflinePlayer, InventoryHolder {
    private final Server server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory;
    private final EntityScheduler scheduler;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile boolean online = true;
    private volatile Inventory openMenu;

    public Player(Server server, String name, UUID id, PlayerInventory inventory) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.inventory = inventory == null ? new PlayerInventory(this) : inventory;
        this.scheduler = new EntityScheduler(server, this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public long getLastPlayed() {
        return server.getOfflinePlayer(id).getLastPlayed();
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message.replaceAll("§.", ""));
    }

    /** Every message this player got in this session, as sent. */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }

    public boolean isOp() {
        return server.isOp(name);
    }

    public EntityScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public void openInventory(Inventory menu) {
        openMenu = menu;
        StringBuilder text = new StringBuilder("[" + name + "] opened menu \"" + menu.getTitle() + "\"");
        for (int slot = 0; slot < menu.getSize(); slot++) {
            ItemStack item = menu.getItem(slot);
            if (item != null) text.append(System.lineSeparator()).append("    slot ").append(slot).append(": ").append(item.describe());
        }
        System.out.println(text);
    }

    public void closeInventory() {
        if (openMenu != null) System.out.println("[" + name + "] closed menu \"" + openMenu.getTitle() + "\"");
        openMenu = null;
    }

    /** The open menu on top, or the player's own inventory when none is open. */
    public InventoryView getOpenInventory() {
        Inventory menu = openMenu;
        // With no menu open, this view's top is the player's own inventory; Bukkit puts the
        // player's crafting grid there.
        return new InventoryView(menu == null ? inventory : menu);
    }

    public World getWorld() {
        return server.getWorld();
    }

    public Location getLocation() {
        // A fixed point at 0, 64, 0 in the server's world, not where the player stands.
        return new Location(server.getWorld(), 0, 64, 0);
    }
}
