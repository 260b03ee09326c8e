// Stand-in for the Bukkit API (the Paper server's jar is not served here): a command executor that also completes.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
