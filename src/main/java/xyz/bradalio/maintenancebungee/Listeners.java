/*
 * Handles two proxy events, player login and server-list ping, and both handlers re-read
 * config.yml from the plugin's data folder on every event, so a value saved by the maintenance
 * command or edited by hand applies without a restart. The login handler disconnects players who
 * lack the bypass permission, but only while maintenance and connection blocking are both enabled.
 * The ping handler swaps the server description for the maintenance MOTD. Any exception is logged
 * with a tag naming the event and leaves the event as it was.
 */
package xyz.bradalio.maintenancebungee;

import java.io.File;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class Listeners implements Listener {
    @EventHandler
    public void onPostLogin(PostLoginEvent e) {
        try {
            // Loaded fresh on each login rather than cached, so the current file contents decide
            // the outcome.
            Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(MaintenanceBungee.getInstance().getDataFolder(), "config.yml"));

            Boolean isenable = config.getBoolean("ismaintenance");
            String permissionbypass = config.getString("permissions.join");
            Boolean deny = config.getBoolean("block-connection");
            // Turns the %newline% placeholder into a real line break, so "Closed%newline%Back
            // soon" shows as two lines on the disconnect screen.
            String denymsg = config.getString("block-connection-message").replace("%newline%", "\n");

            // Both checks must pass before anyone is kicked: maintenance on with blocking off lets
            // everyone join.
            if(!isenable) { return; }
            if(!deny) { return; }

            ProxiedPlayer player = e.getPlayer();

            if(!player.hasPermission(permissionbypass)) {
                // Converts '&' colour codes to section-sign codes, so "&cClosed" is shown in red.
                player.disconnect(ChatColor.translateAlternateColorCodes('&', denymsg));
                return;
            }

            return;
        } catch (Exception exception) {
            MaintenanceBungee.getInstance().getLogger().warning("Error while loading configuration[PLAYER_JOIN_EVENT]:");
            exception.printStackTrace();
        }
    }
    @EventHandler
    public void onPing(ProxyPingEvent e) {
        try {
            ServerPing ping = e.getResponse();
            Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(MaintenanceBungee.getInstance().getDataFolder(), "config.yml"));

            Boolean isenable = config.getBoolean("ismaintenance");

            // When maintenance is off, the response is left exactly as the proxy built it.
            if(isenable) {
                String motd = config.getString("motd-maintenance");
                motd = ChatColor.translateAlternateColorCodes('&', motd);
                ping.setDescription(motd);
            }

            return;
        } catch (Exception exception) {
            MaintenanceBungee.getInstance().getLogger().warning("Error while loading configuration[SERVERLIST_PING_EVENT]:");
            exception.printStackTrace();
        }
    }
}
