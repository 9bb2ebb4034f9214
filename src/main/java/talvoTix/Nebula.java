/*
 * Controls a Go-side instance built from a config string, two keys and a log file descriptor. It
 * is then driven through native lifecycle calls (start, stop, sleep, rebind, reload) and through
 * tunnel queries keyed by VPN IP. The Java object holds only the reference number, and each method
 * forwards to Go.
 */
package talvoTix;

import go.Seq;

import java.util.Arrays;

// Java class Nebula is a proxy for talking to a Go program.
public final class Nebula implements Seq.Proxy {
    static { TalvoTix.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Allocates the Go instance from the config and keys, then registers this proxy against the
     * returned refnum. TalvoTix.newNebula takes the same arguments.
     */
    public Nebula(String config, String key, String key2, long logFD) {
        this.refnum = __NewNebula(config, key, key2, logFD);
        Seq.trackGoRef(refnum, this);
    }
    
    /**
     * Adopts an existing Go refnum without creating a new instance.
     */
    public Nebula(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    private static native int __NewNebula(String config, String key, String key2, long logFD);
    
    public native void log(String format);
    
    public native void start();
    
    public native void shutdownBlock();
    
    public native void stop();
    
    public native void sleep();
    
    public native void rebind(String reason);
    
    public native void reload(String config, String tag);
    
    /**
     * The pending flag is passed straight to Go, and the hostmap comes back as a single String.
     */
    public native String listHostmap(boolean pending);
    
    public native String getHostInfoByVpnIp(String vpnIp, boolean pending);
    
    /**
     * Both the VPN IP and the address go to Go as plain strings, and the reply is returned as a
     * String.
     */
    public native String setRemoteForTunnel(String vpnIp, String addr);
    
    public native boolean closeTunnel(String vpnIp);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Nebula)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // An empty array hashes to 1, so every instance yields 1.
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Nebula").append("{");
        return b.append("}").toString();
    }
}
