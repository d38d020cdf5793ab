/*
 * Bukkit plugin that trades a remote currency balance for in-game rewards through the /dh command.
 * onEnable loads sid, key and debug from the config, or writes a default config and leaves
 * installed false. With no arguments, /dh builds an MD5 signature, fetches the player's amount
 * through HttpGet on an async task, and parses the short reply. A positive amount becomes the
 * configured command, scaled by rate, which runs back on the main thread. The static fields are
 * shared state that onEnable, onCommand and the scheduled tasks all read.
 */
package com.lannerel.fkdh;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

    /**
     * Set by onEnable, /dh config and /dh reload; the async task reads sid again when it builds
     * the URL.
     */
    public static String sid;
    public static String key;
    public static Boolean debug = false;
    /**
     * Gates the no-argument exchange; it becomes true once a sid is loaded from the config or
     * given with /dh config.
     */
    public static Boolean installed = false;
    public static String api = "http://user.exchange.example/Api";

    @Override
    public void onEnable() {
        //config
        if (getConfig().isSet("sid")) {
            sid = getConfig().getString("sid");
            key = getConfig().getString("key");
            debug = getConfig().getBoolean("debug");
            installed = true;
            if (!getConfig().isSet("cmd")) {
                getConfig().set("cmd", "console|||eco give {player} {sum}");
                this.saveConfig();
            }
            if (!getConfig().isSet("dhname")) {
                getConfig().set("dhname", "游戏币");
                this.saveConfig();
            }
        } else {
            // Writes placeholder values and message templates; installed stays false until /dh
            // config or /dh reload changes it.
            getConfig().set("sid", "服务器SID");
            getConfig().set("key", "服务器KEY");
            getConfig().set("dhname", "游戏币");
            getConfig().set("cmd", "console|||eco give {player} {sum}");
            // Multiplier applied to the returned amount before it replaces {sum} in the command.
            getConfig().set("rate", 1.0f);
            getConfig().set("debug", false);
            getConfig().set("message.prefix", "§e[盒子币兑换] ");
            getConfig().set("message.success", "§b您已成功兑换到 {count} 个{dhname}!");
            getConfig().set("message.zero", "§b未发起盒子币兑换, 输入/dh help 查看兑换帮助!");
            installed = false;
            this.getLogger().info("方块盒子插件未配置！请服主使用/dh config <sid> <key> 配置！");
            this.saveConfig();
        }
        this.getLogger().info("方块盒子币兑换插件已装载完毕！");
    }

    @Override
    public void onDisable() {
        this.getLogger().info("方块盒子币兑换插件已卸载！");
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
        if (label.equalsIgnoreCase("dh")) {
            // This branch does not return, so it falls through to the checks below; with three
            // arguments none of them match, and the method ends at the final return true.
            if ((args.length == 3) && (args[0].equalsIgnoreCase("config")) && (sender.isOp() ||sender.hasPermission("fkdh.admin"))) {
                sid = args[1];
                key = args[2];
                getConfig().set("sid", sid);
                getConfig().set("key", key);
                this.saveConfig();
                sender.sendMessage(getConfig().getString("message.prefix") + "§b您的Sid和Key已经完成配置~");
                installed = true;
            }

            // Without the permission, reload falls into the else branch, where a one-argument call
            // only matches help.
            if ((args.length == 1) && (args[0].equalsIgnoreCase("reload")) && (sender.isOp() ||sender.hasPermission("fkdh.admin"))) {
                this.reloadConfig();
                sid = getConfig().getString("sid");
                key = getConfig().getString("key");
                debug = getConfig().getBoolean("debug");
                installed = getConfig().isSet("sid");
                sender.sendMessage(getConfig().getString("message.prefix") + "盒子币兑换插件配置重载完毕");
            } else {
                //没有参数时异步请求兑换
                if (args.length == 0) {
                    // Returning false makes Bukkit show the command's usage text to non-player
                    // senders such as the console.
                    if (sender instanceof Player) {
                        final Player p = (Player)sender;
                        if (installed) {
                            //生成签名
                            final String name = sender.getName().toLowerCase();
                            // Truncates milliseconds to whole seconds; this value is both signed
                            // and sent as the time parameter.
                            final int time = (int) (System.currentTimeMillis() / 1000);
                            // Signed text is sid, lowercased name, seconds and key joined
                            // directly, e.g. sid "A", name "steve", time 100, key "K" gives MD5 of
                            // "Asteve100K".
                            final String sign = MD5(sid + name + time + key);
                            if (debug) {
                                System.out.println(api + "/dh?sid=" + sid + "&name=" + name +  "&sign=" + sign);
                            }

                            // The HTTP call runs off the main thread so a slow reply does not
                            // stall the server tick.
                            getServer().getScheduler().runTaskAsynchronously(this, new Runnable() {
                                public void run() {
                                    String httpresult;

                                    try {
                                        String response = HttpGet(api + "/dh?sid=" + sid + "&name=" + name +  "&time=" + time + "&sign=" + sign);
                                        // A null from HttpGet (any request failure) stays null and
                                        // leads to the failure message below.
                                        httpresult = response == null ? null : URLDecoder.decode(response, "utf-8");
                                        // Only replies of 1 to 14 characters are parsed; empty,
                                        // longer or null replies all report failure.
                                        if ((httpresult != null) && (httpresult.length() > 0) && (httpresult.length() < 15)){
                                            // A reply with a pipe is shown as a message: "0|no
                                            // balance" shows "no balance", the text between the
                                            // first and second pipe.
                                            if (httpresult.contains("|")) {
                                                sender.sendMessage(getConfig().getString("message.prefix") + "§d" + httpresult.split("\\|")[1]);
                                            } else {
                                                // Any reply without a pipe must be a plain integer
                                                // amount; 0 means nothing was exchanged.
                                                final int money = Integer.parseInt(httpresult);
                                                if (money == 0) {
                                                    sender.sendMessage(getConfig().getString("message.prefix") + getConfig().getString("message.zero"));
                                                } else {
                                                    //获取兑换命令
                                                    String cmd = getConfig().getString("cmd", "console|||eco give {player} {sum}");
                                                    // The cmd setting is "mode|||command"; the default
                                                    // splits into "console" and "eco give {player}
                                                    // {sum}".
                                                    final String[] basecmd = cmd.split("\\|\\|\\|");

                                                    // {sum} is the amount times rate, truncated: 50 at
                                                    // rate 1.5 gives 75, 5 at rate 0.3 gives 1. {player}
                                                    // uses the sender's name in its original case, not
                                                    // the lowercased one that was signed.
                                                    final String real_cmd = basecmd[1].replace("{sum}", String.valueOf((int) (money * getConfig().getDouble("rate", 1)))).replace("{player}", sender.getName());

                                                    // Returns to the main thread for chat,
                                                    // dispatchCommand and broadcasts, which the Bukkit
                                                    // API expects to be called there.
                                                    getServer().getScheduler().runTask(Main.this, new Runnable() {
                                                        public void run() {
                                                            // A mode other than these three runs no command, yet
                                                            // the broadcast and success message below are still
                                                            // sent.
                                                            switch (basecmd[0]) {
                                                            case "player" :
                                                                getLogger().info("强制玩家" + sender.getName() + "执行：/" + real_cmd);
                                                                p.chat("/" + real_cmd);
                                                                break;
                                                            case "playerasop" :
                                                                getLogger().info("强制玩家" + sender.getName() + "执行(OP模式)：/" + real_cmd);
                                                                // The player's previous op state is saved before the
                                                                // command and restored afterward.
                                                                boolean wasOp = p.isOp();
                                                                p.setOp(true);
                                                                p.chat("/" + real_cmd);
                                                                p.setOp(wasOp);
                                                                break;
                                                            case "console" :
                                                                getLogger().info("后台执行：/" + real_cmd);
                                                                getServer().dispatchCommand(getServer().getConsoleSender(), real_cmd);
                                                                break;
                                                            }
                                                            // The broadcast and success message report the
                                                            // unscaled amount; the rate note below covers the
                                                            // difference.
                                                            getServer().broadcastMessage(getConfig().getString("message.prefix") + "§b玩家 " + sender.getName() + " 用盒子币兑换到了 " + money + " 个" + getConfig().getString("dhname", "游戏币") + "！ §e我也要换: /dh help");
                                                            sender.sendMessage(getConfig().getString("message.prefix") + getConfig().getString("message.success").replace("{count}", String.valueOf(money)).replace("{dhname}", getConfig().getString("dhname", "游戏币")));
                                                            // Only shown when rate is not exactly 1, telling the
                                                            // player that the credited amount is the count times
                                                            // rate.
                                                            if (getConfig().getDouble("rate", 1) != 1) {
                                                                sender.sendMessage(getConfig().getString("message.prefix") + "§7您所在的子服服主设置了特殊比例，实际到账=兑换数量*" + getConfig().getDouble("rate"));
                                                            }
                                                        }
                                                    });
                                                }
                                            }

                                        } else {
                                            sender.sendMessage(getConfig().getString("message.prefix") + "§d兑换失败");
                                        }
                                    } catch (UnsupportedEncodingException e) {
                                    }

                                }
                            });
                        } else {
                            sender.sendMessage(getConfig().getString("message.prefix") + "§d兑换插件未配置, 请联系服主~ /dh config <sid> <key>");
                        }
                        return true;
                    } else {
                        return false;
                    }
                } else if ((args.length == 1) && (args[0].equalsIgnoreCase("help"))) {
                    sender.sendMessage("§b本服务器已经加入方块盒子币兑换" + getConfig().getString("dhname", "游戏币") + "功能~");
                    sender.sendMessage("§b盒子币每天使用方块盒子登陆并签到即可获得，连续签到可得更多噢！");
                    sender.sendMessage("§b本服务器在方块盒子中的sid为§e" + sid + "§b，在方块盒子顶部输入，可以找到我们！");
                    sender.sendMessage("§b方块盒子下载地址： §ehttp://www.launcher.example  §b" + getConfig().getString("dhname", "游戏币") + "兑换指令： §e/dh");
                }
            }
        }

        return true;
    }


    /**
     * MD5加密方法
     */
    public static String MD5(String str) {
        // Returns a 32-character lowercase hex digest, or null if the MD5 algorithm is
        // unavailable.
        MessageDigest md5 = null;
        try {

            md5 = MessageDigest.getInstance("MD5");
            // getBytes() with no argument encodes using the platform default charset, so non-ASCII
            // input may hash differently on other hosts.
            md5.update(str.getBytes());

        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        byte[] b = md5.digest();
        int i;
        StringBuilder buf = new StringBuilder("");

        for (int offset = 0; offset < b.length; offset++) {

            // Java bytes are signed, so -1 is first widened to -1 and then shifted into 0..255 as
            // 255.
            i = b[offset];

            if (i < 0)
                i += 256;

            // Pads values below 16 so each byte yields exactly two hex digits, e.g. 10 becomes
            // "0a" and 255 becomes "ff".
            if (i < 16)
                buf.append("0");

            buf.append(Integer.toHexString(i));
        }
        return buf.toString().toLowerCase();
    }

    /**
     * Performs a plain GET and returns the body, or null on any exception, including bad URLs and
     * connection or read errors.
     */
    public static String HttpGet(String urlname){
        String content;

        StringBuilder responseBuff = new StringBuilder();
        try {

            URL url = new URL(urlname);

            URLConnection conn = url.openConnection();
            // 建立一个Buffered字符输入流。
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()))) {

                // 使用循环来一行一行的读取数据。
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, so a multi-line body becomes one
                    // string.
                    responseBuff.append(line);
                }
                content = responseBuff.toString();
            }
        } catch (Exception e) {
            return null;
        }
        return content;
    }

}
