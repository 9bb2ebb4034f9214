/*
 * Static entry points into the Go package. The class runs its native setup once on load, then
 * exposes native helpers for certificates, config, keys, and building client and Nebula proxies.
 */
package talvoTix;

import go.Seq;

/**
 * The static block runs Seq.touch before _init, so Seq is loaded before this package's native
 * init.
 */
public abstract class TalvoTix {
    static { Seq.touch(); _init(); }
    
    private TalvoTix() {} // uninstantiable
    
    // touch is called by the proxy classes to initialize this package
    public static void touch() {}
    
    private static native void _init();
    
    public static native APIClient newAPIClient(String host);
    
    public static native String parseCerts(String certs);
    
    public static native CIDR parseCIDR(String s);
    
    public static native boolean verifyCertAndKey(String crt, String key);
    
    public static native String renderConfig(String path, String base);
    
    public static native String getConfigSetting(String config, String path);
    
    public static native String generateKeyPair();
    
    public static native void testConfig(String config, String key);
    
    public static native Nebula newNebula(String config, String key, String key2, long logFD);
    
}
