/*
 * Tests APIClient's two calls. enroll echoes host and token as the site JSON and rejects an empty
 * token with the invalid-credentials message. tryUpdate reads the site file and reports a fetched
 * update with the file's text only when that text differs from the site passed in; it throws when
 * the file is missing.
 */
package talvoTix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class APIClientTest {
    @Test
    void enroll() {
        EnrollResult result = new APIClient("api.test:443").enroll("token1");
        assertEquals("{\"host\":\"api.test:443\",\"token\":\"token1\"}", result.getSite());
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> TalvoTix.newAPIClient("api.test:443").enroll(""));
        assertEquals(new InvalidCredentialsError().error(), error.getMessage());
    }

    @Test
    void tryUpdate(@TempDir Path dir) throws Exception {
        Path site = dir.resolve("site.json");
        Files.writeString(site, "{\"site\":2}");
        APIClient client = new APIClient("api.test:443");
        TryUpdateResult changed = client.tryUpdate(site.toString(), "app", "{\"site\":1}", 7, "1.0");
        assertTrue(changed.getFetchedUpdate());
        assertEquals("{\"site\":2}", changed.getSite());
        TryUpdateResult same = client.tryUpdate(site.toString(), "app", "{\"site\":2}", 7, "1.0");
        // Comparing toString checks both fields at once: no update, and Site left null rather than
        // repeated.
        assertEquals("TryUpdateResult{FetchedUpdate:false,Site:null,}", same.toString());
        assertThrows(RuntimeException.class,
                () -> client.tryUpdate(dir.resolve("none").toString(), "app", "", 7, "1.0"));
    }
}
