// Stand-in for the SDK's tagged logger: it keeps its tag and prefix; nothing logs through it here.
package logging;

public class TaggedLogger {
    public final String tag;
    public final String prefix;

    public TaggedLogger(String tag, String prefix) {
        this.tag = tag;
        this.prefix = prefix;
    }
}
