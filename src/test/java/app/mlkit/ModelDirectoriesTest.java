/*
 * Pins ModelDirectories' three static package names and checks that its options field keeps the
 * constructor's context.
 */
package app.mlkit;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import sdk.SdkContext;

class ModelDirectoriesTest {
    @Test
    void namesTheModelPackages() {
        SdkContext context = new SdkContext();
        // assertSame checks that options is the very instance passed in, not merely an equal one.
        assertSame(context, new ModelDirectories(context).options);
        assertEquals("com.google.mlkit.translate.models", ModelDirectories.translatePackage);
        assertEquals("com.google.mlkit.custom.models", ModelDirectories.customPackage);
        assertEquals("com.google.mlkit.base.models", ModelDirectories.basePackage);
    }
}
