/*
 * Stand-in for the card-reader app SDK's ru.drarelor.api.APIResult: a small working replacement,
 * written for this project from its caller (activities/BankCardPaymentActivity). The SDK is not
 * served by any registry; only what the project uses, and the codes the stand-in reader
 * (ru.drarelor.standin.CardReaderStandIn) answers with, are here.
 */
package ru.drarelor.api;

/**
 * The reader's error codes (the "ErrorCode" extra) and their texts.
 */
public enum APIResult {
    DECLINED(1, "Payment declined"),
    WRONG_AMOUNT(2, "Wrong amount"),
    NO_PARAMETERS(3, "Reader parameters not loaded"),
    UNKNOWN_OPERATION(4, "Unknown operation"),
    UNKNOWN_ERROR(-1, "Unknown error");

    public final int code;
    public final String text;

    APIResult(int code, String text) {
        this.code = code;
        this.text = text;
    }

    /** The result of the given code; UNKNOWN_ERROR for a code not listed. */
    public static APIResult getResult(int code) {
        for (APIResult r : values()) {
            if (r.code == code) {
                return r;
            }
        }
        return UNKNOWN_ERROR;
    }
}
