// Stand-in for the runtime's constructor marker: only its type is used, as an ignored argument.
package runtime;

public final class ConstructorMarker {
}
