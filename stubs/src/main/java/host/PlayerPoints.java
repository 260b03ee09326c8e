// Stand-in for the PlayerPoints plug-in (not served by any registry here): whole points per player behind getAPI().
package host;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class PlayerPoints extends JavaPlugin {
    private final Api api = new Api();

    public Api getAPI() {
        return api;
    }

    public static class Api {
        private final Map<UUID, Integer> points = new ConcurrentHashMap<>();

        public int look(UUID player) {
            return points.getOrDefault(player, 0);
        }

        public void set(UUID player, int amount) {
            points.put(player, amount);
        }

        /** Fails, changing nothing, for a negative amount or one beyond the player's points. */
        public synchronized boolean take(UUID player, int amount) {
            if (amount < 0 || amount > look(player)) return false;
            points.put(player, look(player) - amount);
            return true;
        }

        public synchronized boolean give(UUID player, int amount) {
            if (amount < 0) return false;
            points.put(player, look(player) + amount);
            return true;
        }
    }
}
