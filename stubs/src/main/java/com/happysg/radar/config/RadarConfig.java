// Stand-in for Create Radar's RadarConfig (not served here): only what the mod calls.
package com.happysg.radar.config;

public final class RadarConfig {
    private static final Server SERVER = new Server();

    private RadarConfig() {
    }

    public static Server server() {
        return SERVER;
    }

    public static final class Server {
        /** Greatest distance, in blocks, between a data link and its network controller. */
        public final ConfigInt radarLinkRange = new ConfigInt(64);
    }

    public static final class ConfigInt {
        private int value;

        ConfigInt(final int value) {
            this.value = value;
        }

        public Integer get() {
            return this.value;
        }

        public void set(final int value) {
            this.value = value;
        }
    }
}
