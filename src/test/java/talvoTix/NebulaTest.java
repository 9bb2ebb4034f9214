/*
 * Exercises a Nebula node that writes to a log file in a temp folder. The node is given a numeric
 * file descriptor, so openLog opens the file in Java and finds that number by matching the
 * /proc/self/fd links, which ties the test to Linux. One test follows the lifecycle and the exact
 * log lines it leaves. The other follows how tunnels set with setRemoteForTunnel appear in
 * listHostmap under each flag across start, closeTunnel, sleep and rebind.
 */
package talvoTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NebulaTest {
    static final String KEY = TalvoTixTest.field(TalvoTix.generateKeyPair(), "PrivateKey");

    @TempDir
    Path dir;

    // Held so that the log's descriptor stays open while the node writes to it.
    FileOutputStream logStream;

    /** Opens a log file and finds its descriptor under /proc/self/fd. */
    long openLog(Path log) throws Exception {
        logStream = new FileOutputStream(log.toFile());
        try (var fds = Files.list(Path.of("/proc/self/fd"))) {
            for (Path fd : fds.toList()) {
                // toRealPath resolves any symlinks in the temp folder's path, so the comparison
                // matches the link targets the kernel reports.
                if (log.toRealPath().toString().equals(Files.readSymbolicLink(fd).toString())) {
                    return Long.parseLong(fd.getFileName().toString());
                }
            }
        }
        // fail always throws; the return only gives the method its long type.
        return fail("no descriptor for " + log);
    }

    @Test
    void nodeRunsStopsAndLogs() throws Exception {
        Path log = dir.resolve("node.log");
        long fd = openLog(log);
        assertThrows(RuntimeException.class, () -> TalvoTix.newNebula(TalvoTixTest.CONFIG, "bad key", "", fd));
        Nebula node = new Nebula(TalvoTixTest.CONFIG, KEY, "", fd);
        node.start();
        Thread waiter = new Thread(node::shutdownBlock);
        waiter.start();
        waiter.join(200);
        // The waiter is still running after 200 ms, which shows that shutdownBlock blocks while
        // the node runs.
        assertTrue(waiter.isAlive());
        node.log("hello");
        node.reload(TalvoTixTest.CONFIG, "v2");
        node.stop();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        // Each call writes one line, in call order, and reload logs its second argument.
        assertEquals(List.of("started", "hello", "reload: v2", "stopped"), Files.readAllLines(log));
    }

    @Test
    void tunnelsFollowTheNode() throws Exception {
        Nebula node = TalvoTix.newNebula(TalvoTixTest.CONFIG, KEY, "", openLog(dir.resolve("node.log")));
        String two = node.setRemoteForTunnel("10.0.0.2", "127.0.0.1:4242");
        String three = node.setRemoteForTunnel("10.0.0.3", "127.0.0.1:4243");
        assertEquals("{\"vpnIp\":\"10.0.0.2\",\"remote\":\"127.0.0.1:4242\"}", two);
        assertEquals("[" + two + "," + three + "]", node.listHostmap(true));
        node.start();
        // After start, listHostmap(true) is empty while listHostmap(false) keeps both tunnels in
        // the order they were set.
        assertEquals("[]", node.listHostmap(true));
        assertEquals("[" + two + "," + three + "]", node.listHostmap(false));
        assertEquals(two, node.getHostInfoByVpnIp("10.0.0.2", false));
        assertNull(node.getHostInfoByVpnIp("10.0.0.2", true));
        assertTrue(node.closeTunnel("10.0.0.2"));
        assertFalse(node.closeTunnel("10.0.0.2"));
        node.sleep();
        assertEquals("[" + three + "]", node.listHostmap(true));
        node.rebind("network changed");
        assertEquals("[" + three + "]", node.listHostmap(false));
        assertThrows(RuntimeException.class, () -> node.setRemoteForTunnel("host3", "127.0.0.1:4244"));
        node.stop();
    }
}
