// Stand-in for the Bukkit server and its API, not the real Bukkit: the console or a player; no permissions plug-in.
package org.bukkit.command;

import org.bukkit.Server;

public class CommandSender {

    protected final Server server;
    private final String name;
    private boolean op;

    public CommandSender(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public void sendMessage(String message) {
        server.out.println("[to " + name + "] " + message);
    }

    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        op = value;
    }

    public boolean hasPermission(String permission) {
        return op;
    }
}
