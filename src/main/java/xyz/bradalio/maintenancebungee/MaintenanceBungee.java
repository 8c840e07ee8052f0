/*
 * Entry point of the plugin. On enable it stores itself in a static field that the command and
 * listeners read to find the data folder and logger, and it copies the bundled default config.yml
 * into place if none exists. It then test-loads that file and registers the command and listener.
 * The instance and config setup come before registration so that handlers never fire without them.
 * On disable the static field is cleared.
 */
package xyz.bradalio.maintenancebungee;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public final class MaintenanceBungee extends Plugin {

    public static MaintenanceBungee getInstance() {
        return instance;
    }

    private static MaintenanceBungee instance;

    @Override
    public void onEnable() {
        instance = this;
        configSetup();
        getLogger().info("Attempting to load the configuration...");
        try {
            // The loaded result is discarded; this load only reports an unreadable file in the log
            // before any handler runs.
            ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(getDataFolder(), "config.yml"));
        } catch (IOException e) {
            getLogger().info("An error occurred while loading plugin's configuration.");
        }
        getLogger().info("Plugin configuration has been loaded, if there was any error it will be listed above ^^^");
        getLogger().info("Registering command > /maintenance");
        getProxy().getPluginManager().registerCommand(this, new Maintenance());

        getLogger().info("Registering listeners > JOIN, PING");
        getProxy().getPluginManager().registerListener(this, new Listeners());

        getLogger().info(ChatColor.translateAlternateColorCodes('&', "&f-----------------------------------------------"));
        getLogger().info(ChatColor.translateAlternateColorCodes('&', "&cMaintenance &fby &dexampledev&f has been &aenabled&f!"));
        getLogger().info(ChatColor.translateAlternateColorCodes('&', "&fPlugin version: &d1.0.1 [BUNGEE]"));
        getLogger().info(ChatColor.translateAlternateColorCodes('&', "&f-----------------------------------------------"));
    }

    @Override
    public void onDisable() {
        // After disable, getInstance returns null until the next enable.
        instance = null;
    }


    public void configSetup() {
        if(!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }
        File file = new File(getDataFolder(), "config.yml");
        // An existing file is never overwritten, so user edits and saved toggles survive restarts.
        if(!file.exists()) {
            try {
                // try-with-resources closes the bundled resource stream after the copy.
                try (InputStream in = getResourceAsStream("config.yml")) {
                    Files.copy(in, file.toPath());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
