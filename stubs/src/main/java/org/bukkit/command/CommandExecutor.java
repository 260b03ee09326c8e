// Stand-in for the Bukkit API (the Paper server's jar is not served here): runs a command.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
