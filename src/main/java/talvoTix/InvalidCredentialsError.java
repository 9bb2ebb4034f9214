/*
 * Proxies a Go error value whose message is read through the native error() call. It exposes no
 * fields, so the Java side holds only the reference number.
 */
package talvoTix;

import go.Seq;

import java.util.Arrays;

// Java class InvalidCredentialsError is a proxy for talking to a Go program.
public final class InvalidCredentialsError implements Seq.Proxy {
    static { TalvoTix.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Adopts an existing Go refnum without allocating a new value.
     */
    public InvalidCredentialsError(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public InvalidCredentialsError() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public native String error();
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof InvalidCredentialsError)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Arrays.hashCode of an empty array is 1, so every instance hashes to 1.
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("InvalidCredentialsError").append("{");
        return b.append("}").toString();
    }
}
