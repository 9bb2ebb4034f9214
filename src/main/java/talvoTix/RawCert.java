/*
 * Wraps one certificate string kept in a Go struct and reached through native get and set calls.
 * equals, hashCode and toString each reread it from Go on every call.
 */
package talvoTix;

import go.Seq;

import java.util.Arrays;

// Java class RawCert is a proxy for talking to a Go program.
public final class RawCert implements Seq.Proxy {
    static { TalvoTix.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Adopts an existing Go refnum without allocating.
     */
    public RawCert(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public RawCert() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public final native String getRawCert();
    
    public final native void setRawCert(String p);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof RawCert)) {
            return false;
        }
        RawCert that = (RawCert)o;
        {
            String a = getRawCert();
            String b = that.getRawCert();
            // Two null certificates match and null against non-null does not; otherwise
            // String.equals decides.
            if (a == null) {
                if (b != null) {
                    return false;
                }
            } else {
                if (!a.equals(b)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Equals 31 plus the certificate's String hash, or 31 when it is null.
        return Arrays.hashCode(new Object[] {getRawCert()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("RawCert").append("{");
        // Output looks like RawCert{RawCert:<text>,}, trailing comma included.
        b.append("RawCert:").append(getRawCert()).append(",");
        return b.append("}").toString();
    }
}
