/*
 * Tests the value classes: setters and getters, the toString layout, field-wise equals and
 * hashCode, and that a proxy built from another's refnum reads the same values.
 */
package talvoTix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ValueObjectsTest {
    @Test
    void valuesLiveInGoAndCompareByField() {
        CIDR a = new CIDR();
        a.setIp("10.0.0.1");
        a.setMaskCIDR("255.0.0.0");
        a.setMaskSize(8);
        a.setNetwork("10.0.0.0/8");
        // incRefnum hands over a's reference, so sameObject sees the Ip set on a without setting
        // its own.
        CIDR sameObject = new CIDR(a.incRefnum());
        assertEquals("10.0.0.1", sameObject.getIp());
        assertEquals("CIDR{Ip:10.0.0.1,MaskCIDR:255.0.0.0,MaskSize:8,Network:10.0.0.0/8,}", a.toString());

        KeyPair k1 = new KeyPair();
        KeyPair k2 = new KeyPair();
        k1.setPublicKey("pub");
        k2.setPublicKey("pub");
        // The two are equal while both private keys are unset and unequal once one is set, so
        // equals compares PrivateKey as well as PublicKey.
        assertEquals(k1, k2);
        assertEquals(k1.hashCode(), k2.hashCode());
        k2.setPrivateKey("other");
        assertNotEquals(k1, k2);
        k2.setPrivateKey(null);
        assertNull(k2.getPrivateKey());

        assertEquals("EnrollResult{Site:null,}", new EnrollResult().toString());
        // Exact hash values pin how the hash is computed from default fields.
        assertEquals(39308, new Validity().hashCode());
        TryUpdateResult update = new TryUpdateResult();
        update.setFetchedUpdate(true);
        assertEquals(39122, update.hashCode());
        assertNotEquals(new TryUpdateResult(), update);
        RawCert cert = new RawCert();
        cert.setRawCert("pem");
        assertEquals("RawCert{RawCert:pem,}", cert.toString());
        assertEquals("invalid credentials", new InvalidCredentialsError().error());
    }
}
