/*
 * Checks that RandomBase.Default gives varying bits from a ThreadLocalRandomSource, and that such
 * a source returns the same Random on repeat calls in one thread but a different one on another
 * thread.
 */
package app.random;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class RandomTest {
    @Test
    void defaultDrawsFromTheThreadLocalPlatformSource() throws InterruptedException {
        Set<Integer> bits = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            bits.add(RandomBase.Default.nextBits());
        }
        // If all five 32-bit draws were equal, that would point to a fixed source.
        assertTrue(bits.size() > 1);
        assertTrue(RandomBase.getPlatformRandom() instanceof ThreadLocalRandomSource);

        ThreadLocalRandomSource source = new ThreadLocalRandomSource();
        Random mine = source.currentRandom();
        assertSame(mine, source.currentRandom());
        AtomicReference<Random> other = new AtomicReference<>();
        Thread thread = new Thread(() -> other.set(source.currentRandom()));
        thread.start();
        // join before reading, so the other thread has stored its Random.
        thread.join();
        assertNotNull(other.get());
        assertNotSame(mine, other.get());
    }
}
