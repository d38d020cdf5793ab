// Stand-in for the Bukkit server and its API, not the real Bukkit: loads one plug-in jar and reads console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    public final PrintStream out;
    private final File root;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender(this, "CONSOLE");
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private JavaPlugin plugin;

    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        console.setOp(true);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.equals("stop")) {
            server.handle(line);
            server.scheduler.waitForTasks();
        }
        server.plugin.onDisable();
        System.exit(0);
    }

    @SuppressWarnings("unchecked")
    public void load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> yml = new Yaml().load(loader.findResource("plugin.yml").openStream());
        String name = (String) yml.get("name");
        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name));
        Map<String, Map<String, String>> declared = (Map<String, Map<String, String>>) yml.get("commands");
        for (String label : declared.keySet()) {
            // Only each declared command's usage is kept; unlike Bukkit, aliases and the declared
            // permission are ignored, so any sender reaches onCommand.
            commands.put(label, new Command(declared.get(label).get("usage"), plugin));
        }
        plugin.onEnable();
    }

    public void handle(String line) {
        int colon = line.indexOf(": ");
        scheduler.runTask(plugin, () -> {
            if (line.startsWith("op ")) {
                player(line.substring(3).trim()).setOp(true);
            } else if (line.matches("\\w+: .*")) {
                player(line.substring(0, colon)).chat(line.substring(colon + 2));
            } else {
                dispatchCommand(console, line.startsWith("/") ? line.substring(1) : line);
            }
        });
    }

    public Player player(String name) {
        return players.computeIfAbsent(name, n -> new Player(this, n));
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!scheduler.isMainThread()) {
            throw new IllegalStateException("Off the main thread: " + commandLine);
        }
        String[] words = commandLine.split(" ");
        String label = words[0].toLowerCase();
        Command command = commands.get(label);
        // A label the loaded plug-in does not declare is only printed and gives false; Bukkit
        // would run a command registered elsewhere or tell the sender it is unknown.
        if (command == null) {
            out.println("[" + sender.getName() + " ran] /" + commandLine);
            return false;
        }
        if (!command.owner.onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length))) {
            // The usage goes out as written, without the <command> replacement Bukkit makes.
            sender.sendMessage(command.usage);
        }
        return true;
    }

    public void broadcastMessage(String message) {
        out.println("[broadcast] " + message);
    }
}
