// Stand-in for the Folia API (the Paper server's jar is not served here): runs a player's tasks while the player is online, else the retired callback.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class EntityScheduler {
    private final Server server;
    private final Player player;

    public EntityScheduler(Server server, Player player) {
        this.server = server;
        this.player = player;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 0L);
    }

    /** Null, and the retired callback runs, when the player is already offline. */
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long ticks) {
        if (!player.isOnline()) {
            if (retired != null) server.runLater(retired, 0L);
            return null;
        }
        ScheduledTask handle = new ScheduledTask() { };
        server.runLater(() -> {
            if (player.isOnline()) task.accept(handle);
            else if (retired != null) retired.run();
        }, ticks * 50L);
        return handle;
    }
}
