/*
 * Carries the outcome of APIClient.tryUpdate: a FetchedUpdate flag and a Site string, both stored
 * in a Go struct behind native accessors. Two results are equal only when the flag and Site both
 * match. The hash and text form use the same two fields in that order.
 */
package talvoTix;

import go.Seq;

import java.util.Arrays;

// Java class TryUpdateResult is a proxy for talking to a Go program.
public final class TryUpdateResult implements Seq.Proxy {
    static { TalvoTix.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Adopts an existing Go refnum without allocating.
     */
    public TryUpdateResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public TryUpdateResult() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public final native boolean getFetchedUpdate();
    
    public final native void setFetchedUpdate(boolean p);
    
    public final native String getSite();
    
    public final native void setSite(String p);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof TryUpdateResult)) {
            return false;
        }
        TryUpdateResult that = (TryUpdateResult)o;
        {
            // The flag is compared first, and a mismatch returns before Site is fetched from Go.
            boolean a = getFetchedUpdate();
            boolean b = that.getFetchedUpdate();
            if (a != b) {
                return false;
            }
        }
        {
            String a = getSite();
            String b = that.getSite();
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
        // The flag boxes to Boolean, whose hash is 1231 for true and 1237 for false; e.g. true
        // with a null Site gives 31*(31+1231)+0 = 39122.
        return Arrays.hashCode(new Object[] {getFetchedUpdate(), getSite()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TryUpdateResult").append("{");
        b.append("FetchedUpdate:").append(getFetchedUpdate()).append(",");
        b.append("Site:").append(getSite()).append(",");
        return b.append("}").toString();
    }
}
