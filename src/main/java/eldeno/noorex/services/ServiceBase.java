/*
 * Declares no members, so implementing it adds no methods to a type.
 */
package eldeno.noorex.services;

public interface ServiceBase {
}
