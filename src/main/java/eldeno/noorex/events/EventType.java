/*
 * Names the kinds of events the app tells apart, from ads and taximeter to zones.
 */
package eldeno.noorex.events;

public enum EventType {
    ADS_SHOW,
    ADS_START,
    WAVE_LOAD_PROGRESS,
    TAXIMETER_PRICE_CHANGED,
    UPDATE_TAXIMETER,
    ALERT,
    ZONE_RECT_UPDATED,
    COMMAND_FROM_SERVICE,
    BANK_CARD_LIST,
    MESSAGE,
    URL
}
