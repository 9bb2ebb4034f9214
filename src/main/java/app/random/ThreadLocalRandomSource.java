package app.random;

import java.util.Random;

import runtime.NullChecks;

public final class ThreadLocalRandomSource extends RandomProvider{
    public final RandomHolder holder = new RandomHolder();

    @Override
    public Random currentRandom() {
        Random random = holder.get();
        // Fails on null here, so no caller is handed a null Random.
        NullChecks.checkNotNullValue(random, "get(...)");
        return random;
    }
}
