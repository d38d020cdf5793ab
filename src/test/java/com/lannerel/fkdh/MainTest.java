/*
 * Drives the fkdh plug-in inside the Bukkit-like Server against a local exchange HTTP service,
 * checking the captured output and config.yml. start() loads the compiled plug-in into a fresh
 * server over the same folder, run() queues lines and waits for the queued tasks, and configure()
 * starts the exchange and writes sid, key, cmd and rate before loading again.
 */
package com.lannerel.fkdh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import exchange.ExchangeService;

public class MainTest {

    /**
     * Each test gets a fresh empty root, so no config.yml carries over from another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;
    private HttpServer exchange;

    @After
    public void stopExchange() {
        if (exchange != null) {
            exchange.stop(0);
        }
    }

    /**
     * Each call acts as a restart that rereads the config.yml the last load left. The loader asks
     * the test's class loader first, so statics such as Main.api and Main.sid are the same ones
     * this test sets and reads.
     */
    private void start() throws Exception {
        server = new Server(folder.getRoot(), new PrintStream(out, true, "UTF-8"));
        server.load(new File("target/classes"));
    }

    private String run(String... lines) throws Exception {
        out.reset();
        for (String line : lines) {
            server.handle(line);
        }
        // handle only queues tasks; this drains main, then async, then main again, so replies
        // posted back after an async request are printed too.
        server.getScheduler().waitForTasks();
        return out.toString("UTF-8");
    }

    private FileConfiguration config() {
        return new FileConfiguration(new File(folder.getRoot(), "plugins/fkdh/config.yml"));
    }

    private void configure(String key, String cmd, double rate) throws Exception {
        // Port 0 picks a free port; the service knows sid S1, key K1 and 50 coins pending for
        // steve.
        exchange = ExchangeService.start(new String[] {"0", "S1", "K1", "steve=50"});
        Main.api = "http://127.0.0.1:" + exchange.getAddress().getPort() + "/Api";
        // The first load writes the defaults; the second reads the edited values.
        start();
        FileConfiguration config = config();
        config.set("sid", "S1");
        config.set("key", key);
        config.set("cmd", cmd);
        config.set("rate", rate);
        config.save();
        start();
    }

    @Test
    public void firstEnableWritesDefaultsAndLaterEnableReadsSid() throws Exception {
        start();
        FileConfiguration config = config();
        assertEquals("服务器SID", config.getString("sid"));
        assertEquals("console|||eco give {player} {sum}", config.getString("cmd"));
        assertEquals(1.0, config.getDouble("rate"), 0);
        config.set("sid", "S7");
        config.save();
        start();
        assertEquals("S7", Main.sid);
    }

    @Test
    public void configIsSavedByAnOpAlone() throws Exception {
        start();
        assertTrue(run("op alex", "alex: /dh config S1 K1").contains("[to alex] §e[盒子币兑换] §b您的Sid和Key已经完成配置~"));
        // steve is not op, so he gets no reply and the saved values stay.
        assertEquals("", run("steve: /dh config S2 K2"));
        assertEquals("S1", config().getString("sid"));
        assertEquals("K1", config().getString("key"));
    }

    @Test
    public void reloadReadsTheConfigEditedOnDisk() throws Exception {
        start();
        FileConfiguration config = config();
        config.set("message.prefix", "[新] ");
        config.set("key", "K9");
        config.save();
        assertTrue(run("/dh reload").contains("[to CONSOLE] [新] 盒子币兑换插件配置重载完毕"));
        assertEquals("K9", Main.key);
    }

    @Test
    public void helpShowsSidAndDhnameAndDhNeedsAConfiguredPlayer() throws Exception {
        start();
        assertTrue(run("steve: /dh").contains("[to steve] §e[盒子币兑换] §d兑换插件未配置"));
        assertTrue(run("dh").contains("[to CONSOLE] /dh [help|reload|config <sid> <key>]"));
        String help = run("dh config S1 K1", "dh help");
        assertTrue(help.contains("sid为§eS1"));
        assertTrue(help.contains("兑换游戏币功能"));
    }

    @Test
    public void dhGivesThePendingCoinsOnce() throws Exception {
        configure("K1", "console|||eco give {player} {sum}", 2);
        // Rate 2 turns the 50 pending coins into eco give steve 100, while the messages report 50.
        String first = run("steve: /dh");
        assertTrue(first.contains("[CONSOLE ran] /eco give steve 100"));
        assertTrue(first.contains("[broadcast] §e[盒子币兑换] §b玩家 steve 用盒子币兑换到了 50 个游戏币"));
        assertTrue(first.contains("[to steve] §e[盒子币兑换] §b您已成功兑换到 50 个游戏币!"));
        assertTrue(first.contains("[to steve] §e[盒子币兑换] §7您所在的子服服主设置了特殊比例，实际到账=兑换数量*2.0"));
        // The service zeroed steve's coins on the first request, so nothing is pending now.
        assertTrue(run("steve: /dh").contains("[to steve] §e[盒子币兑换] §b未发起盒子币兑换"));
    }

    @Test
    public void dhShowsTheServiceErrorOrFailure() throws Exception {
        configure("WRONG", "console|||eco give {player} {sum}", 1);
        assertTrue(run("steve: /dh").contains("[to steve] §e[盒子币兑换] §d签名错误"));
        // A port that refuses the connection gives the generic failure message.
        Main.api = "http://127.0.0.1:1/Api";
        assertTrue(run("steve: /dh").contains("[to steve] §e[盒子币兑换] §d兑换失败"));
    }

    @Test
    public void playerasopRunsTheCommandAsTheOppedPlayer() throws Exception {
        configure("K1", "playerasop|||dh reload", 1);
        assertTrue(run("steve: /dh").contains("[to steve] §e[盒子币兑换] 盒子币兑换插件配置重载完毕"));
        assertFalse(server.player("steve").isOp());
    }
}
