/*
 * Abstract random source whose subclasses supply nextBits; the shared Default instance forwards
 * each call to one platform random source obtained when the class initializes.
 */
package app.random;

import java.io.Serializable;

import platform.Platforms;
import runtime.ConstructorMarker;

public abstract class RandomBase {
    public static final Default Default = new Default(null);
    public static final RandomBase platformRandom = Platforms.current.defaultRandom();

    public static final RandomBase getPlatformRandom() {
        return RandomBase.platformRandom;
    }

    public abstract int nextBits();

    // Delegates every call to the platform's default random source.
    public static final class Default extends RandomBase implements Serializable {
        /**
         * The marker argument is ignored; the static Default field passes null here.
         */
        public Default(ConstructorMarker marker) {
            this();
        }

        public Default() {
        }

        @Override
        public int nextBits() {
            return RandomBase.getPlatformRandom().nextBits();
        }
    }

}
