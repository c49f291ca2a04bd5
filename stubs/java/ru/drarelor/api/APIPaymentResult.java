/*
 * Stand-in for the card-reader app SDK's ru.drarelor.api.APIPaymentResult: a small working
 * replacement, written for this project from its caller (activities/BankCardPaymentActivity). The
 * SDK is not served by any registry; only what the project uses is here.
 */
package ru.drarelor.api;

import android.os.Parcel;
import android.os.Parcelable;

import ru.drarelor.merchant.business.domain.ParcelableObject;

/**
 * A payment the reader took: the masked card number, the bank's authorization code and, in
 * PaymentInfo, the retrieval reference number (RRN) of the transaction.
 */
public class APIPaymentResult extends ParcelableObject {

    /** Details of the transaction at the bank. */
    public static class PaymentInfo {
        public String RRNCode;

        public PaymentInfo(String rrnCode) {
            RRNCode = rrnCode;
        }
    }

    public String CardNumber;
    public String AuthorizationCode;
    public PaymentInfo PaymentInfo;

    public APIPaymentResult(String cardNumber, String authorizationCode, String rrnCode) {
        CardNumber = cardNumber;
        AuthorizationCode = authorizationCode;
        PaymentInfo = new PaymentInfo(rrnCode);
    }

    protected APIPaymentResult(Parcel in) {
        this(in.readString(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(CardNumber);
        dest.writeString(AuthorizationCode);
        dest.writeString(PaymentInfo.RRNCode);
    }

    public static final Parcelable.Creator<APIPaymentResult> CREATOR = new Parcelable.Creator<APIPaymentResult>() {
        @Override
        public APIPaymentResult createFromParcel(Parcel in) {
            return new APIPaymentResult(in);
        }

        @Override
        public APIPaymentResult[] newArray(int size) {
            return new APIPaymentResult[size];
        }
    };
}
