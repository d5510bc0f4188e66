/*
 * Stand-in for the companion mod bettercubicchunks' platform helper, which can't be had here: a
 * plain platform name, and config/ in the working directory as the config folder.
 */
package dev.galvimex.bettercubicchunks.platform;

import java.nio.file.Path;

public final class Services {

    public static final Platform PLATFORM = new Platform();

    public static final class Platform {

        public String getPlatformName() {
            return "stand-in host";
        }

        public Path getConfigDirectory() {
            return Path.of("config");
        }
    }
}
