/*
 * A plain stand-in for the BungeeCord proxy, the host of this plug-in; it is not the proxy. It loads the
 * jars in a plugins folder through the real API's PluginManager, plays the lines typed on standard input
 * (see README) and disables the plug-ins at their end. Members that nothing here calls throw.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.*;
import java.util.logging.Logger;

import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.*;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

@SuppressWarnings("deprecation")
public class BungeeStandIn extends ProxyServer {
    static final String MOTD = "A BungeeCord proxy";
    static final Set<String> kicked = new HashSet<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        BungeeStandIn proxy = new BungeeStandIn(new File(args[0]));
        ProxyServer.setInstance(proxy);
        proxy.manager.detectPlugins(proxy.pluginsFolder);
        proxy.manager.loadPlugins();
        proxy.manager.enablePlugins();

        Map<String, ProxiedPlayer> online = new HashMap<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            String[] words = line.split("\\s+");
            if (words[0].equals("ping")) {
                // Only the description is filled here, while the real proxy's ping also carries
                // version and player counts.
                ServerPing ping = new ServerPing();
                ping.setDescription(MOTD);
                // The connection argument is null here, whereas BungeeCord passes the pinging
                // connection.
                ProxyPingEvent event = proxy.manager.callEvent(new ProxyPingEvent(null, ping, (e, error) -> { }));
                System.out.println("MOTD: " + event.getResponse().getDescription());
            } else if (words[0].equals("join") && words.length > 1) {
                ProxiedPlayer player = actor(ProxiedPlayer.class, words[1], Arrays.asList(words).subList(2, words.length));
                // The target server is null here, unlike BungeeCord, which passes the server the
                // player will be sent to.
                proxy.manager.callEvent(new PostLoginEvent(player, null, (e, error) -> { }));
                if (!kicked.remove(words[1])) {
                    online.put(words[1], player);
                    System.out.println(words[1] + " is online");
                }
            } else if (words[0].startsWith("/")) {
                dispatch(proxy, proxy.getConsole(), line);
            } else if (words.length > 1 && words[1].startsWith("/")) {
                if (online.containsKey(words[0])) {
                    dispatch(proxy, online.get(words[0]), line.substring(words[0].length()).trim());
                } else {
                    System.out.println(words[0] + " is not online");
                }
            } else if (!line.isEmpty()) {
                System.out.println("Unknown line: " + line);
            }
        }
        for (Plugin plugin : proxy.manager.getPlugins()) {
            plugin.onDisable();
        }
    }

    static void dispatch(BungeeStandIn proxy, CommandSender sender, String command) {
        if (!proxy.manager.dispatchCommand(sender, command.substring(1))) {
            System.out.println("Unknown command: " + command);
        }
    }

    /** A player or the console: it holds the given nodes, prints what it is sent and its kick. */
    static <T extends CommandSender> T actor(Class<T> type, String name, Collection<String> nodes) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
            switch (method.getName()) {
                case "getName": case "toString": return name;
                case "hasPermission": return nodes.contains(args[0]);
                case "sendMessage": System.out.println("[to " + name + "] " + args[0]); return null;
                case "disconnect":
                    // A kick only prints and marks the name here, while BungeeCord closes the
                    // player's connection.
                    kicked.add(name);
                    System.out.println(name + " was kicked: " + args[0]);
                    return null;
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                default: throw new UnsupportedOperationException(method.getName());
            }
        }));
    }

    final File pluginsFolder;
    final Logger logger = Logger.getLogger("BungeeCord");
    final PluginManager manager = new PluginManager(this);
    /**
     * This console holds no nodes, so hasPermission is false for it, unlike BungeeCord's console,
     * which grants every permission.
     */
    final CommandSender console = actor(CommandSender.class, "CONSOLE", Collections.emptySet());
    final ProxyConfig config = (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(), new Class<?>[] { ProxyConfig.class }, (self, method, args) -> {
        if (method.getName().equals("isLogCommands")) { return false; }
        throw new UnsupportedOperationException(method.getName());
    });

    BungeeStandIn(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return manager; }
    public File getPluginsFolder() { return pluginsFolder; }
    public CommandSender getConsole() { return console; }
    public Collection<String> getDisabledCommands() { return Collections.emptySet(); }
    public ProxyConfig getConfig() { return config; }

    static <T> T no() { throw new UnsupportedOperationException(); }
    public String getName() { return no(); }
    public String getVersion() { return no(); }
    public String getTranslation(String name, Object... args) { return no(); }
    public Collection<ProxiedPlayer> getPlayers() { return no(); }
    public ProxiedPlayer getPlayer(String name) { return no(); }
    public ProxiedPlayer getPlayer(UUID uuid) { return no(); }
    public Map<String, ServerInfo> getServers() { return no(); }
    public ServerInfo getServerInfo(String name) { return no(); }
    public ConfigurationAdapter getConfigurationAdapter() { return no(); }
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { no(); }
    public ReconnectHandler getReconnectHandler() { return no(); }
    public void setReconnectHandler(ReconnectHandler handler) { no(); }
    public void stop() { no(); }
    public void stop(String reason) { no(); }
    public void registerChannel(String channel) { no(); }
    public void unregisterChannel(String channel) { no(); }
    public Collection<String> getChannels() { return no(); }
    public String getGameVersion() { return no(); }
    public int getProtocolVersion() { return no(); }
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return no(); }
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return no(); }
    public TaskScheduler getScheduler() { return no(); }
    public int getOnlineCount() { return no(); }
    public void broadcast(String message) { no(); }
    public void broadcast(BaseComponent... message) { no(); }
    public void broadcast(BaseComponent message) { no(); }
    public Collection<ProxiedPlayer> matchPlayer(String name) { return no(); }
    public Title createTitle() { return no(); }
    public Unsafe unsafe() { return no(); }
}
