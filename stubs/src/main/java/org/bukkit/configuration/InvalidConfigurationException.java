// Stand-in for the Bukkit API (the Paper server's jar is not served here): a YAML text that can't be read.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
