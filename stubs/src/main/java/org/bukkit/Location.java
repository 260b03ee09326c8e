// Stand-in for the Bukkit API (the Paper server's jar is not served here): a place in a world.
package org.bukkit;

public record Location(World world, double x, double y, double z) {
}
