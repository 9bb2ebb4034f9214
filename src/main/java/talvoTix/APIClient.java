/*
 * Wraps a client object held in Go and reached only by reference number. Constructing with a host
 * allocates it in Go. enroll and tryUpdate pass their arguments across and return result proxies.
 */
package talvoTix;

import go.Seq;

import java.util.Arrays;

// Java class APIClient is a proxy for talking to a Go program.
public final class APIClient implements Seq.Proxy {
    static { TalvoTix.touch(); }
    
    /**
     * Reference number of the Go object. It is final, so a proxy keeps one Go value for its whole
     * life.
     */
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public APIClient(String host) {
        // Go allocates first, because trackGoRef needs the refnum it returns.
        this.refnum = __NewAPIClient(host);
        Seq.trackGoRef(refnum, this);
    }
    
    /**
     * Adopts a refnum that already exists in Go instead of allocating a new client.
     */
    public APIClient(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    private static native int __NewAPIClient(String host);
    
    public native EnrollResult enroll(String token);
    
    public native TryUpdateResult tryUpdate(String path, String appName, String current, long appId, String ver);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof APIClient)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("APIClient").append("{");
        return b.append("}").toString();
    }
}
