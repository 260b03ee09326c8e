// Stand-in for the Bukkit API (the Paper server's jar is not served here): whoever types a command.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
