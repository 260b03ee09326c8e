// Stand-in for the Bukkit API (the Paper server's jar is not served here): a class with event handler methods.
package org.bukkit.event;

public interface Listener {
}
