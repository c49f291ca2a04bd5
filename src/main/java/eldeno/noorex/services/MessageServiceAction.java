/*
 * Names whose strings serve as local broadcast actions in LocalMessageService.registerReceiver.
 */
package eldeno.noorex.services;

public enum MessageServiceAction {
    ACTIVITY,
    SERVICE
}
