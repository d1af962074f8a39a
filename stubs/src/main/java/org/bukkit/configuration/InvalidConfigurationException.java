/*
 * Stand-in for the Paper API, written for this project: thrown for text that is not a valid
 * configuration.
 */
package org.bukkit.configuration;

/** The text is not valid YAML, or its top level is not a map. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
