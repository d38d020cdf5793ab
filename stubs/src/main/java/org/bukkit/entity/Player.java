// Stand-in for the Bukkit server and its API, not the real Bukkit: a player, who chats or types commands.
package org.bukkit.entity;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {

    public Player(Server server, String name) {
        super(server, name);
    }

    public void chat(String message) {
        if (message.startsWith("/")) {
            server.dispatchCommand(this, message.substring(1));
        } else {
            server.broadcastMessage("<" + getName() + "> " + message);
        }
    }
}
