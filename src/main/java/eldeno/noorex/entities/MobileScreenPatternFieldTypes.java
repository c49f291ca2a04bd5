/*
 * Shared constants for mobile screen patterns: integer condition type codes and string field type
 * identifiers.
 */
package eldeno.noorex.entities;

public interface MobileScreenPatternFieldTypes {

    /**
     * Condition type codes; interface fields are implicitly public, static and final, so other
     * classes read them directly without an instance.
     */
    int CONDITION_TYPE_INTER_CITY=1;
    int CONDITION_TYPE_PRE_ORDER=2;
    int CONDITION_TYPE_TAXIMETER=3;
    int CONDITION_TYPE_CAR_TYPE=4;
    int CONDITION_TYPE_SPECIAL=5;

    /**
     * Field type identifiers are plain strings. Comparing them with strings read at run time needs
     * equals, because == compares object identity and a parsed string is a separate object from
     * the literal.
     */
    String FIELD_TYPE_FULL_TRACE = "FULL_TRACE";
    String FIELD_TYPE_ADDRESS_FROM = "ADDRESS_FROM";
    String FIELD_TYPE_TIME_FROM_TAXI_GO = "TIME_FROM_TAXI_GO";
    String FIELD_TYPE_ORG_NAME = "ORG_NAME";
    String FIELD_TYPE_RATE_NAME = "RATE_NAME";
    String FIELD_TYPE_ACCOUNT_NAME = "ACCOUNT_NAME";
    String FIELD_TYPE_DISCOUNT_DESC = "DISCOUNT_DESC";
    String FIELD_TYPE_OTHER_SERVICES = "OTHER_SERVICES";
    String FIELD_TYPE_PREDV_TIME = "PREDV_TIME";
    String FIELD_TYPE_PREDV_TIME_COUNTER="PREDV_TIME_COUNTER";
    String FIELD_TYPE_PRE_CALC_PRICE = "PRE_CALC_PRICE";
    String FIELD_TYPE_MIN_PRICE ="MIN_PRICE";
    String FIELD_TYPE_VIP="VIP";
    String FIELD_TYPE_PRICE_ONE_KM="PRICE_ONE_KM";
    String FIELD_TYPE_PRICE_ONE_HOUR="PRICE_ONE_HOUR";
    String FIELD_TYPE_WAIT_TIME="WAIT_TIME";
    String FIELD_TYPE_PIRAMIDE_POINTS="PIRAMIDE_POINTS";
    String FIELD_TYPE_TAXIMETER_WAIT_TIME="TAXIMETER_WAIT_TIME"; //  время простоя
    String FIELD_TYPE_TAXIMETER_STOP_TIME="TAXIMETER_STOP_TIME";//  время стоянки
    String FIELD_TYPE_TAXIMETER_KM_ALL="TAXIMETER_KM_ALL";//  весь км
    String FIELD_TYPE_TAXIMETER_KM_INTERCITY="TAXIMETER_KM_INTERCITY";//  км межгород
    String FIELD_TYPE_TAXIMETER_KM_CITY="TAXIMETER_KM_CITY";//  км по городу
    String FIELD_TYPE_TAXIMETER_HOUR="TAXIMETER_HOUR";//  время в пути
    String FIELD_TYPE_TAXIMETER_PRICE_PER_UNIT="TAXIMETER_PRICE_PER_UNIT";//  цена за единицу

}
