// Stand-in for the Bukkit server and its API, not the real Bukkit: runs tasks in turn on a main and an async thread.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private Thread mainThread;
    private final ExecutorService main = Executors.newSingleThreadExecutor(task -> mainThread = new Thread(task));

    public void runTask(JavaPlugin plugin, Runnable task) {
        main.execute(task);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        pool.execute(task);
    }

    public boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    public void waitForTasks() throws Exception {
        main.submit(() -> { }).get();
        pool.submit(() -> { }).get();
        main.submit(() -> { }).get();
    }
}
