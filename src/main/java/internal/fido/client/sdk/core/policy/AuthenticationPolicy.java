/*
 * An empty public class that declares no fields, methods or behaviour.
 */
package internal.fido.client.sdk.core.policy;

public class AuthenticationPolicy {
}
