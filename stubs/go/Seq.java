// Stand-in for the Java half of the Go binding runtime: it loads the Go program's library
// (here stubs/gojni.c) and counts the references that Java proxies hold to Go objects.
package go;

import java.lang.ref.Cleaner;

public final class Seq {
    static { System.loadLibrary("gojni"); }

    private static final Cleaner cleaner = Cleaner.create();

    private Seq() {}

    /**
     * A Java object standing for a Go object, which Go knows by its refnum.
     */
    public interface Proxy {
        int incRefnum();
    }

    // Loading this class loads the library; nothing else is needed.
    public static void touch() {}

    public static void incGoRef(int refnum, Proxy proxy) {
        incRef(refnum);
    }

    /**
     * The Go side drops the proxy's reference once the proxy is unreachable.
     */
    public static void trackGoRef(int refnum, Proxy proxy) {
        cleaner.register(proxy, () -> decRef(refnum));
    }

    private static native void incRef(int refnum);

    private static native void decRef(int refnum);
}
