/*
 * Reads <profileName>.properties from the working directory and overwrites the static ServerConfig
 * fields it names, keeping the current value for any absent key; all of the work happens in the
 * constructor.
 */
package butler.server.admin;

import butler.server.main.ServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

// Loads the server's settings from <profileName>.properties in the working directory
public final class Bootstrap {

    public Bootstrap() {
        File file = new File(ServerConfig.profileName + ".properties");
        if (!file.exists()) {
            return;
        }
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            settings.load(in);
        } catch (Exception e) {
            System.out.println("Bootstrap : cannot read " + file + " : " + e);
            // Returns before any assignment, so an unreadable file changes no setting.
            return;
        }
        ServerConfig.adminUser = settings.getProperty("adminUser", ServerConfig.adminUser);
        ServerConfig.superLogin = settings.getProperty("superLogin", ServerConfig.superLogin);
        ServerConfig.superPassword = settings.getProperty("superPassword", ServerConfig.superPassword);
        // A non-numeric port throws NumberFormatException after the string settings are already
        // applied.
        ServerConfig.serverPort = Integer.parseInt(settings.getProperty("serverPort", "" + ServerConfig.serverPort));
        ServerConfig.adminPort = Integer.parseInt(settings.getProperty("adminPort", "" + ServerConfig.adminPort));
    }
}
