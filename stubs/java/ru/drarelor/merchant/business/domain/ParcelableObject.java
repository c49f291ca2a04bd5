/*
 * Stand-in for the card-reader app SDK's ru.drarelor.merchant.business.domain.ParcelableObject: a
 * small working replacement, written for this project from its caller
 * (activities/BankCardPaymentActivity). The SDK is not served by any registry; only what the
 * project uses is here.
 */
package ru.drarelor.merchant.business.domain;

import android.os.Parcelable;

/**
 * Base of the objects the card reader returns in its result intents ("result", "errorResult").
 * Each subclass writes its own fields and has its own CREATOR.
 */
public abstract class ParcelableObject implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
