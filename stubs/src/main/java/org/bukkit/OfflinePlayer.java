// Stand-in for the Bukkit API (the Paper server's jar is not served here): a player the server knows, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    /** Milliseconds since the epoch when the player was last seen, 0 when never. */
    long getLastPlayed();
}
