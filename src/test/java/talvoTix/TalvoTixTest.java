package talvoTix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TalvoTixTest {
    static final String CONFIG = "tun:\n  dev: tun1\n  mtu: 1300\nlighthouse:\n  am_lighthouse: false\n";

    /** A string field of the stand-in's flat JSON, with its escapes undone. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        assertTrue(m.find(), name + " in " + json);
        return m.group(1).replace("\\u000a", "\n").replace("\\\"", "\"").replace("\\\\", "\\");
    }

    static String pem(String label, byte[] bytes) {
        return "-----BEGIN " + label + "-----\n" + Base64.getEncoder().encodeToString(bytes)
                + "\n-----END " + label + "-----\n";
    }

    @Test
    void parseCIDR() {
        CIDR a = TalvoTix.parseCIDR("10.1.2.3/24");
        assertEquals("CIDR{Ip:10.1.2.3,MaskCIDR:255.255.255.0,MaskSize:24,Network:10.1.2.0/24,}", a.toString());
        CIDR b = TalvoTix.parseCIDR("172.16.200.9/12");
        assertEquals("255.240.0.0", b.getMaskCIDR());
        assertEquals("172.16.0.0/12", b.getNetwork());
        assertThrows(RuntimeException.class, () -> TalvoTix.parseCIDR("10.1.2.3/33"));
    }

    @Test
    void generateKeyPairAndVerifyCertAndKey() {
        String pair = TalvoTix.generateKeyPair();
        String other = TalvoTix.generateKeyPair();
        assertNotEquals(pair, other);
        String publicPem = field(pair, "PublicKey");
        assertTrue(publicPem.startsWith("-----BEGIN X25519 PUBLIC KEY-----\n"));
        byte[] publicKey = Base64.getDecoder().decode(publicPem.split("\n")[1]);
        byte[] body = ("cert of host1 " + new String(publicKey, StandardCharsets.ISO_8859_1) + " signed")
                .getBytes(StandardCharsets.ISO_8859_1);
        String cert = pem("NEBULA CERTIFICATE", body);
        assertTrue(TalvoTix.verifyCertAndKey(cert, field(pair, "PrivateKey")));
        assertFalse(TalvoTix.verifyCertAndKey(cert, field(other, "PrivateKey")));
        assertThrows(RuntimeException.class, () -> TalvoTix.verifyCertAndKey(cert, "not a key"));
    }

    @Test
    void parseCerts() throws Exception {
        String first = pem("CERTIFICATE", "first".getBytes());
        String second = pem("CERTIFICATE", "second one".getBytes());
        String json = TalvoTix.parseCerts(first + "\n" + second);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        HexFormat hex = HexFormat.of();
        assertEquals("[{\"fingerprint\":\"" + hex.formatHex(sha.digest("first".getBytes()))
                + "\",\"rawCert\":\"" + first.strip().replace("\n", "\\u000a") + "\"},{\"fingerprint\":\""
                + hex.formatHex(sha.digest("second one".getBytes())) + "\",\"rawCert\":\""
                + second.strip().replace("\n", "\\u000a") + "\"}]", json);
        assertThrows(RuntimeException.class, () -> TalvoTix.parseCerts("no block here"));
    }

    @Test
    void getConfigSettingAndRenderConfig(@TempDir Path dir) throws Exception {
        assertEquals("1300", TalvoTix.getConfigSetting(CONFIG, "tun.mtu"));
        assertEquals("false", TalvoTix.getConfigSetting(CONFIG, "lighthouse.am_lighthouse"));
        assertThrows(RuntimeException.class, () -> TalvoTix.getConfigSetting(CONFIG, "tun.am_lighthouse"));
        Path file = dir.resolve("config.yml");
        Files.writeString(file, "tun:\n  dev: tun9\n");
        assertEquals("lighthouse:\n  am_lighthouse: false\ntun:\n  dev: tun9\n",
                TalvoTix.renderConfig(file.toString(), CONFIG));
        assertThrows(RuntimeException.class, () -> TalvoTix.renderConfig(dir.resolve("none").toString(), CONFIG));
    }

    @Test
    void testConfig() {
        String key = field(TalvoTix.generateKeyPair(), "PrivateKey");
        TalvoTix.testConfig(CONFIG, key);
        RuntimeException noSetting = assertThrows(RuntimeException.class, () -> TalvoTix.testConfig("tun:\n", key));
        assertTrue(noSetting.getMessage().contains("config"));
        RuntimeException badKey = assertThrows(RuntimeException.class,
                () -> TalvoTix.testConfig(CONFIG, pem("X25519 PRIVATE KEY", new byte[16])));
        assertTrue(badKey.getMessage().contains("key"));
    }
}
