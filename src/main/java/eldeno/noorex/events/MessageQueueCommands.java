/*
 * Names the card-registration and payment outcome events, including URL received, success, error,
 * deletion, cancel and 3DS.
 */
package eldeno.noorex.events;

public enum MessageQueueCommands {
    EVENT_CARD_REG_URL,           // получен Url для регистрации карты
    EVENT_CARD_REG_SUCCESS,
    EVENT_CARD_REG_ERROR,
    EVENT_CARD_REG_DELETED,
    EVENT_PAYMENT_SUCCESS,
    EVENT_PAYMENT_ERROR,
    EVENT_PAYMENT_CANCEL,
    EVENT_PAYMENT_3DS

}
