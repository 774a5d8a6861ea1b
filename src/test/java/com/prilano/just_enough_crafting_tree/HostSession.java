package com.prilano.just_enough_crafting_tree;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import standin.host.Launcher;

/**
 * One start of the stand-in host (the real launcher path: Mixin applied, the loader's metadata
 * and events), driven by typed commands. The host is process-wide, so each test class using it
 * runs in a JVM of its own (Surefire does not reuse forks).
 */
final class HostSession {
    /**
     * Takes one typed command line and returns the host's text reply.
     */
    private final Function<String, String> game;

    HostSession(Path config, String loader, String... extraArgs) {
        // The loader name goes first, then the config option, then any extra arguments. List.of is
        // fixed-size, so it is copied before extras are added.
        List<String> args = new ArrayList<>(List.of(loader, "--config", config.toString()));
        args.addAll(List.of(extraArgs));
        game = Launcher.start(args.toArray(String[]::new));
    }

    String run(String command) {
        return game.apply(command);
    }

    /** Where a fresh frame draws the first string equal to text: {x, y}, or null. */
    int[] find(String text) {
        // Each reply line reads "x,y text". A line without a space before its text is skipped.
        for (String line : run("text").split("\n")) {
            int space = line.indexOf(' ');
            // The whole text after the first space must match, not a prefix of it.
            if (space > 0 && line.substring(space + 1).equals(text)) {
                String[] xy = line.substring(0, space).split(",");
                return new int[]{Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
            }
        }
        return null;
    }

    /** Presses and releases the left button on a drawn string. */
    String clickText(String text) {
        int[] at = find(text);
        if (at == null) {
            throw new AssertionError("\"" + text + "\" is not drawn");
        }
        // Aims two right and three down from the string's origin, inside its first glyph. Both
        // replies come back joined by a newline.
        return run("click " + (at[0] + 2) + " " + (at[1] + 3)) + "\n" + run("release " + (at[0] + 2) + " " + (at[1] + 3));
    }
}
