/*
 * Registers the /maintenance command, which flips the ismaintenance flag in config.yml and saves
 * the file so the event listeners, which reload it on each event, see the new state. A player
 * sender needs the configured toggle permission and gets chat feedback. Any other sender, such as
 * the console, toggles with no permission check and gets feedback in the plugin log. Failures are
 * logged along with the sender's name.
 */
package xyz.bradalio.maintenancebungee;

import java.io.File;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Maintenance extends Command {


    public Maintenance() {
        super("maintenance");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        try {
            // Read on each run, so the toggle starts from the file as it stands now, including
            // manual edits.
            Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(MaintenanceBungee.getInstance().getDataFolder(), "config.yml"));
            Plugin main = MaintenanceBungee.getInstance();
            Boolean isenable = config.getBoolean("ismaintenance");
            // Only players are permission-checked; the else branch below covers every other
            // sender.
            if(sender instanceof ProxiedPlayer) {
                ProxiedPlayer player = (ProxiedPlayer) sender;
                if(player.hasPermission(config.getString("permissions.toggle"))) {
                    if(isenable) {
                        config.set("ismaintenance", false);
                        player.sendMessage("§aMaintenance mode turned off!");
                        // The save is needed because config is a local copy: without it the new
                        // value would be lost when the method returns.
                        ConfigurationProvider.getProvider(YamlConfiguration.class)
                                .save(config, new File(main.getDataFolder(), "config.yml"));
                    } else {
                        config.set("ismaintenance", true);
                        player.sendMessage("§aMaintenance mode turned on!");
                        ConfigurationProvider.getProvider(YamlConfiguration.class)
                                .save(config, new File(main.getDataFolder(), "config.yml"));
                    }
                } else {
                    player.sendMessage("§cInsufficient permissions.");
                }
                return;
            } else {
                // Same toggle as the player branch, but with log output instead of chat messages
                // and no permission check.
                if(isenable) {
                    config.set("ismaintenance", false);
                    main.getLogger().info("Toggled maintenance mode to off!");
                    ConfigurationProvider.getProvider(YamlConfiguration.class)
                            .save(config, new File(main.getDataFolder(), "config.yml"));
                } else {
                    config.set("ismaintenance", true);
                    main.getLogger().info("Toggled maintenance mode to on!");
                    ConfigurationProvider.getProvider(YamlConfiguration.class)
                            .save(config, new File(main.getDataFolder(), "config.yml"));
                }
            }
        }  catch (Exception e) {
            // Logged at info level, unlike the listeners, which log their errors as warnings.
            MaintenanceBungee.getInstance().getLogger().info("There was an error while executing command actions for " + sender.getName() + " in command \"maintenance\":");
            e.printStackTrace();
        }
    }
}
