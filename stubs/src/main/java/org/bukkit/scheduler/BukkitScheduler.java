// Stand-in for the Bukkit server and its API, not the real Bukkit: runs tasks in turn on another thread.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        pool.execute(task);
    }

    public void waitForTasks() throws Exception {
        pool.submit(() -> { }).get();
    }
}
