package ru.drarelor.api.ems.demo.utils;

/**
 * Requests sent to the card reader app. The ordinal of each is its request code for
 * startActivityForResult, so the order must stay as it is.
 */
public enum RequestCode {
	GET_VERSION,
	GET_PARAMETERS,
	CARD_PAYMENT
}
