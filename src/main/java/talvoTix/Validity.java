/*
 * Reports a valid flag together with a reason string, both held in a Go struct behind native
 * accessors. Equality checks Valid first and Reason second, and hashing and toString use the same
 * pair.
 */
package talvoTix;

import go.Seq;

import java.util.Arrays;

// Java class Validity is a proxy for talking to a Go program.
public final class Validity implements Seq.Proxy {
    static { TalvoTix.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Adopts an existing Go refnum without allocating.
     */
    public Validity(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public Validity() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public final native boolean getValid();
    
    public final native void setValid(boolean p);
    
    public final native String getReason();
    
    public final native void setReason(String p);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Validity)) {
            return false;
        }
        Validity that = (Validity)o;
        {
            // Valid is a primitive boolean, so != suffices; a mismatch returns before Reason is
            // fetched.
            boolean a = getValid();
            boolean b = that.getValid();
            if (a != b) {
                return false;
            }
        }
        {
            String a = getReason();
            String b = that.getReason();
            // A null Reason equals only another null Reason; otherwise String.equals decides.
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
        // Valid boxes to Boolean (1231 for true, 1237 for false), so false with a null Reason
        // gives 31*(31+1237) = 39308.
        return Arrays.hashCode(new Object[] {getValid(), getReason()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Validity").append("{");
        // Output looks like Validity{Valid:true,Reason:<text>,}.
        b.append("Valid:").append(getValid()).append(",");
        b.append("Reason:").append(getReason()).append(",");
        return b.append("}").toString();
    }
}
