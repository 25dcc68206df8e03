/* Stand-in for the Bukkit server API: an immutable firework burst description. */
package org.bukkit;

public final class FireworkEffect {
    public enum Type {
        BALL, BALL_LARGE, STAR, BURST, CREEPER
    }

    private final Type type;
    private final boolean flicker;

    private FireworkEffect(Type type, boolean flicker) {
        this.type = type;
        this.flicker = flicker;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Type type = Type.BALL;
        private boolean flicker;

        Builder() {
        }

        public Builder with(Type type) {
            this.type = type;
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        /**
         * Builds without any colour here, where Bukkit's build throws when no colour was given.
         */
        public FireworkEffect build() {
            return new FireworkEffect(type, flicker);
        }
    }
}
