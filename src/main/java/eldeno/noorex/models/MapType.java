package eldeno.noorex.models;

/**
 * Map shown by the program. The order matches the older int setting and the radio buttons
 * MapType0..2: 0 no map, 1 OpenStreetMap, 2 Yandex.
 */
public enum MapType {
    NOMAP,
    OPENSTREETMAP,
    YANDEX
}
