// Stand-in for the Bukkit API (the Paper server's jar is not served here): a service registered under its type.
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(T getProvider) {
}
