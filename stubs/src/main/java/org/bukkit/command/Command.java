/*
 * Stand-in for the Paper API, written for this project: a named command.
 */
package org.bukkit.command;

/** A command known to the server by its name. */
public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
