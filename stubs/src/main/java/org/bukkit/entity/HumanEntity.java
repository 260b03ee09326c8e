// Stand-in for the Bukkit API (the Paper server's jar is not served here): a human that can click in a window.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface HumanEntity extends CommandSender {
}
