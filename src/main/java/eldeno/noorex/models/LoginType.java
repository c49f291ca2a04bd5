package eldeno.noorex.models;

/**
 * How the driver logs in. The order matches the older int setting: 0 password, 1 QR code.
 */
public enum LoginType {
    PASSWORD,
    QR
}
