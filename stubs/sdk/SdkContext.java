// Stand-in for the SDK's context: only its type is used.
package sdk;

public class SdkContext {
}
