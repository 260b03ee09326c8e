// Stand-in for the Folia API (the Paper server's jar is not served here): a task handed to a scheduler.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
