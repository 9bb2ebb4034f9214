/*
 * Exposes one shared Platforms instance, whose defaultRandom builds a new ThreadLocalRandomSource
 * on each call rather than caching one.
 */
package platform;

import app.random.RandomBase;
import app.random.ThreadLocalRandomSource;

/**
 * The platform's defaults; RandomBase takes its default random source from here.
 */
public class Platforms {
    public static final Platforms current = new Platforms();

    public RandomBase defaultRandom() {
        return new ThreadLocalRandomSource();
    }
}
