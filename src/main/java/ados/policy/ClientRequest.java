/*
 * An empty class with no fields or methods, so it carries no data.
 */
package ados.policy;

public class ClientRequest {
}
