// Stand-in for the Bukkit server and its API, not the real Bukkit: a command that plugin.yml declares.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class Command {

    public final String usage;
    public final JavaPlugin owner;

    public Command(String usage, JavaPlugin owner) {
        this.usage = usage;
        this.owner = owner;
    }
}
