// Stand-in for the Bukkit API (the Paper server's jar is not served here): a loaded plug-in.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
