/*
 * Turns a subclass's Random into RandomBase bits: every nextBits asks currentRandom again and
 * returns one full nextInt.
 */
package app.random;

import java.util.Random;

/**
 * A RandomBase that draws from whichever Random the subclass hands out.
 */
public abstract class RandomProvider extends RandomBase {
    public abstract Random currentRandom();

    @Override
    public int nextBits() {
        return currentRandom().nextInt();
    }
}
