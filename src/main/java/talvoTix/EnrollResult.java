/*
 * Carries the result of APIClient.enroll: a single Site string stored in a Go struct and reached
 * through native get and set calls. Equality, hashing and text form are all built from that one
 * field.
 */
package talvoTix;

import go.Seq;

import java.util.Arrays;

// Java class EnrollResult is a proxy for talking to a Go program.
public final class EnrollResult implements Seq.Proxy {
    static { TalvoTix.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Adopts an existing Go refnum without allocating a new struct.
     */
    public EnrollResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public EnrollResult() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public final native String getSite();
    
    public final native void setSite(String p);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof EnrollResult)) {
            return false;
        }
        EnrollResult that = (EnrollResult)o;
        {
            String a = getSite();
            String b = that.getSite();
            // A null Site equals only another null Site; otherwise String.equals decides.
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
        // Hash of a one-element array works out to 31 plus the Site hash, or 31 when Site is null.
        return Arrays.hashCode(new Object[] {getSite()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("EnrollResult").append("{");
        // Output looks like EnrollResult{Site:<text>,}, trailing comma included.
        b.append("Site:").append(getSite()).append(",");
        return b.append("}").toString();
    }
}
