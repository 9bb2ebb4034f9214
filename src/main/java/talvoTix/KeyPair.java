/*
 * Holds a public key and a private key as two strings in a Go struct, read and written through
 * native accessors. Equality requires both keys to match. Hashing and toString are built from the
 * same two fields in the same order.
 */
package talvoTix;

import go.Seq;

import java.util.Arrays;

// Java class KeyPair is a proxy for talking to a Go program.
public final class KeyPair implements Seq.Proxy {
    static { TalvoTix.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Adopts an existing Go refnum without allocating.
     */
    public KeyPair(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public KeyPair() {
        // Go allocates the struct first, since tracking needs its refnum.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public final native String getPublicKey();
    
    public final native void setPublicKey(String p);
    
    public final native String getPrivateKey();
    
    public final native void setPrivateKey(String p);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof KeyPair)) {
            return false;
        }
        // The public key is compared before the private key, and the first mismatch returns false
        // without fetching the rest.
        KeyPair that = (KeyPair)o;
        {
            String a = getPublicKey();
            String b = that.getPublicKey();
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
            String a = getPrivateKey();
            String b = that.getPrivateKey();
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
        // Hash is 31*(31 + h(public)) + h(private), with a null key counting as 0.
        return Arrays.hashCode(new Object[] {getPublicKey(), getPrivateKey()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("KeyPair").append("{");
        b.append("PublicKey:").append(getPublicKey()).append(",");
        b.append("PrivateKey:").append(getPrivateKey()).append(",");
        return b.append("}").toString();
    }
}
