/*
 * Runs the built plug-in end to end in a separate proxy JVM, feeding scripted lines on standard
 * input and asserting on the merged console output and on the config file left on disk. Each test
 * gets its own plugins folder, but calls to start within one test share it, so a later run sees
 * the config the earlier one wrote.
 */
package xyz.bradalio.maintenancebungee;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each case starts the packaged jar in the stand-in proxy of stubs/ and types lines into it. */
class MaintenanceBungeeIT {
    /**
     * JUnit makes a fresh folder for each test; it serves as the plugins folder, and the plug-in's
     * config is expected at MaintenanceBungee/config.yml inside it.
     */
    @TempDir
    Path plugins;

    Path config() {
        return plugins.resolve("MaintenanceBungee/config.yml");
    }

    String start(String config, String input) throws Exception {
        // REPLACE_EXISTING lets a test call start twice; without it the second Files.copy throws
        // FileAlreadyExistsException.
        Files.copy(Paths.get("target/MaintenanceBungee-1.0.1.jar"), plugins.resolve("MaintenanceBungee.jar"), StandardCopyOption.REPLACE_EXISTING);
        if (config != null) {
            Files.createDirectories(config().getParent());
            Files.writeString(config(), config);
        }
        // The child runs the stub source file directly on the classpath listed in
        // target/classpath.txt, and stderr is merged so logged errors show up in the returned
        // text.
        Process proxy = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=UTF-8",
                "-cp", Files.readString(Paths.get("target/classpath.txt")).trim(),
                "stubs/BungeeStandIn.java", plugins.toString()).redirectErrorStream(true).start();
        // Closing stdin gives the child end of input, which ends its read loop; otherwise
        // readAllBytes would wait forever.
        proxy.getOutputStream().write(input.getBytes());
        proxy.getOutputStream().close();
        String out = new String(proxy.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, proxy.waitFor(), out);
        return out;
    }

    static String config(boolean on, boolean block) {
        return "ismaintenance: " + on + "\nblock-connection: " + block + "\nblock-connection-message: '&cClosed%newline%&7Later'\n"
                + "motd-maintenance: '&cMaintenance & repairs'\npermissions:\n  join: mb.join\n  toggle: mb.toggle\n";
    }

    @Test
    void firstStartWritesTheDefaultConfigAndKeepsAnExistingOne() throws Exception {
        start(null, "");
        assertEquals(Files.readString(Paths.get("src/main/resources/config.yml")), Files.readString(config()));
        start(config(true, false), "");
        assertEquals(config(true, false), Files.readString(config()));
    }

    @Test
    void maintenanceTogglesForPermittedPlayersAndTheConsole() throws Exception {
        // Trace: alice lacks mb.toggle and is refused, bob turns maintenance on then off, and the
        // console turns it on, so the saved file ends with true.
        String out = start(config(false, true), "join alice\nalice /maintenance\njoin bob mb.toggle\nbob /maintenance\n"
                + "bob /maintenance\n/maintenance\n");
        assertTrue(out.contains("[to alice] §cInsufficient permissions.\nbob is online\n"
                + "[to bob] §aMaintenance mode turned on!\n[to bob] §aMaintenance mode turned off!\n"), out);
        assertTrue(out.contains("Toggled maintenance mode to on!"), out);
        assertTrue(Files.readString(config()).contains("ismaintenance: true"));
    }

    @Test
    void joinGateKicksOnlyWhileMaintenanceBlocksConnections() throws Exception {
        // With maintenance on and blocking, carol lacks mb.join and is kicked with the %newline%
        // message split, dave passes, and after the console toggles it off erin joins.
        String out = start(config(true, true), "join carol\njoin dave mb.join\n/maintenance\njoin erin\n");
        assertTrue(out.contains("carol was kicked: §cClosed\n§7Later\ndave is online\n"), out);
        assertTrue(out.contains("erin is online"), out);
        out = start(config(true, false), "join carol\n");
        assertTrue(out.contains("carol is online"), out);
    }

    @Test
    void pingShowsTheMaintenanceMotdOnlyWhileOn() throws Exception {
        String out = start(config(true, true), "ping\n/maintenance\nping\n");
        assertTrue(out.contains("MOTD: §f§cMaintenance & repairs\n"), out);
        assertTrue(out.contains("MOTD: §f§fA BungeeCord proxy\n"), out);
    }

    @Test
    void unreadableConfigLetsJoinAndPingThrough() throws Exception {
        // A directory where config.yml should be makes loading fail, and the run must log the
        // error per event yet still let the join and ping through.
        Files.createDirectories(config());
        String out = start(null, "join carol\nping\n");
        assertTrue(out.contains("Error while loading configuration[PLAYER_JOIN_EVENT]:"), out);
        assertTrue(out.contains("carol is online"), out);
        assertTrue(out.contains("Error while loading configuration[SERVERLIST_PING_EVENT]:"), out);
        assertTrue(out.contains("MOTD: §f§fA BungeeCord proxy"), out);
    }
}
