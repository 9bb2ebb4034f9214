/*
 * Holds a parsed network address as four fields (Ip, MaskCIDR, MaskSize, Network). The fields live
 * in a Go struct and are read and written through native accessors. An instance comes from
 * parseCIDR, from an existing refnum, or from __New allocating the struct. equals, hashCode and
 * toString fetch each field through those accessors on every call rather than caching them.
 */
package talvoTix;

import go.Seq;

import java.util.Arrays;

// Java class CIDR is a proxy for talking to a Go program.
public final class CIDR implements Seq.Proxy {
    static { TalvoTix.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Adopts an existing Go refnum without allocating.
     */
    public CIDR(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public CIDR() {
        // Go allocates the struct, and its refnum is tracked before any accessor runs.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public final native String getIp();
    
    public final native void setIp(String p);
    
    public final native String getMaskCIDR();
    
    public final native void setMaskCIDR(String p);
    
    public final native long getMaskSize();
    
    public final native void setMaskSize(long p);
    
    public final native String getNetwork();
    
    public final native void setNetwork(String p);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof CIDR)) {
            return false;
        }
        CIDR that = (CIDR)o;
        {
            String a = getIp();
            String b = that.getIp();
            // Two null values match and null against non-null does not; otherwise String.equals
            // decides.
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
        {
            String a = getMaskCIDR();
            String b = that.getMaskCIDR();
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
        {
            // MaskSize is a primitive long, so plain != is enough.
            long a = getMaskSize();
            long b = that.getMaskSize();
            if (a != b) {
                return false;
            }
        }
        {
            String a = getNetwork();
            String b = that.getNetwork();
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
        // getMaskSize is boxed to Long for the Object array, and the hash follows Arrays.hashCode
        // over the four values in field order.
        return Arrays.hashCode(new Object[] {getIp(), getMaskCIDR(), getMaskSize(), getNetwork()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("CIDR").append("{");
        // Every field is followed by a comma, so the text ends with ",}", e.g.
        // CIDR{Ip:a,MaskCIDR:b,MaskSize:24,Network:c,}.
        b.append("Ip:").append(getIp()).append(",");
        b.append("MaskCIDR:").append(getMaskCIDR()).append(",");
        b.append("MaskSize:").append(getMaskSize()).append(",");
        b.append("Network:").append(getNetwork()).append(",");
        return b.append("}").toString();
    }
}
