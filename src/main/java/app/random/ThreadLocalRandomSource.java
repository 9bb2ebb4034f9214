package app.random;

import java.util.Random;

import runtime.NullChecks;

public final class ThreadLocalRandomSource extends RandomProvider{
    public final RandomHolder holder = new RandomHolder();

    @Override
    public Random currentRandom() {
        Object object = holder.get();
        // Fails on null here, before the holder's value is cast to Random.
        NullChecks.checkNotNullValue(object, "get(...)");
        return (Random)object;
    }
}
