/*
 * Holds a tagged logger, three model package names built from one pattern, and the SDK context
 * given at construction, which is kept unchanged.
 */
package app.mlkit;

import logging.TaggedLogger;
import sdk.SdkContext;

public class ModelDirectories {
    public static final TaggedLogger modelFileHelper = new TaggedLogger("ModelFileHelper", "");
    /**
     * Filling the pattern gives "com.google.mlkit.translate.models".
     */
    public static final String translatePackage = String.format("com.google.mlkit.%s.models", "translate");
    public static final String customPackage = String.format("com.google.mlkit.%s.models", "custom");
    public static final String basePackage = String.format("com.google.mlkit.%s.models", "base");
    public final SdkContext options;

    public ModelDirectories(SdkContext options) {
        this.options = options;
    }
}
