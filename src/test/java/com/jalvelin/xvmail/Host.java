package com.jalvelin.xvmail;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import host.Console;
import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The stand-in server over a test folder, started and driven as host.Console does it.
 */
final class Host implements AutoCloseable {
    final File folder;
    final Server server;
    private boolean stopped;

    private Host(File folder) {
        this.folder = folder;
        this.server = Console.start(folder);
    }

    static Host start(File folder) {
        return new Host(folder);
    }

    /** Starts with these lines already in the plug-in's config.yml. */
    static Host start(File folder, String config) {
        File file = new File(folder, "plugins/XvMail/config.yml");
        file.getParentFile().mkdirs();
        try {
            Files.writeString(file.toPath(), config, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return new Host(folder);
    }

    File data(String path) {
        return new File(folder, "plugins/XvMail/" + path);
    }

    XvMailPlugin plugin() {
        return (XvMailPlugin) server.getPluginManager().getPlugin("XvMail");
    }

    /** Types the console lines, each followed by waiting until the server is idle. */
    Host lines(String... lines) {
        for (String line : lines) {
            Console.run(server, line);
            server.settle();
        }
        return this;
    }

    Player player(String name) {
        return server.getPlayerExact(name);
    }

    List<String> messages(String name) {
        return player(name).getMessages();
    }

    /** Asserts that one of the player's messages contains the text. */
    void told(String name, String text) {
        assertTrue(messages(name).stream().anyMatch(message -> message.contains(text)),
                () -> name + " was not told \"" + text + "\": " + messages(name));
    }

    /** The title of the menu the player has open. */
    String menu(String name) {
        return player(name).getOpenInventory().getTopInventory().getTitle();
    }

    /** The display name, colour codes stripped, of a slot of the open menu, or null when it is empty. */
    String slot(String name, int slot) {
        ItemStack item = player(name).getOpenInventory().getTopInventory().getItem(slot);
        return item == null ? null : String.valueOf(item.getItemMeta().getDisplayName()).replaceAll("§.", "");
    }

    /** The ids of the mails in the player's inbox file. */
    List<String> mailIds(String name) {
        ConfigurationSection messages = inbox(name).getConfigurationSection("messages");
        return messages == null ? List.of() : List.copyOf(messages.getKeys(false));
    }

    YamlConfiguration yaml(String path) {
        return YamlConfiguration.loadConfiguration(data(path));
    }

    /** The player's inbox file, as the store keeps it. */
    YamlConfiguration inbox(String name) {
        return yaml("mail/" + server.idOf(name) + ".yml");
    }

    void stop() {
        if (!stopped) {
            stopped = true;
            server.settle();
            server.stop();
        }
    }

    @Override
    public void close() {
        stop();
    }
}
