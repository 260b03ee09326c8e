// Stand-in for the Folia API (the Paper server's jar is not served here): runs tasks on the one server thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class GlobalRegionScheduler {
    private final Server server;

    public GlobalRegionScheduler(Server server) {
        this.server = server;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        ScheduledTask handle = new ScheduledTask() { };
        server.runLater(() -> task.accept(handle), 0L);
        return handle;
    }
}
