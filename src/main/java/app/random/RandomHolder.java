/*
 * Used as a ThreadLocal: each thread's first get builds its own Random, and later gets in that
 * thread return it.
 */
package app.random;

import java.util.Random;

/**
 * Gives each thread its own Random, so threads never contend for one.
 */
public final class RandomHolder extends ThreadLocal<Random> {
    @Override
    protected Random initialValue() {
        return new Random();
    }
}
