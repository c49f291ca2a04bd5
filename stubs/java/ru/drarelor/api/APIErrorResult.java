/*
 * Stand-in for the card-reader app SDK's ru.drarelor.api.APIErrorResult: a small working
 * replacement, written for this project from its caller (activities/BankCardPaymentActivity). The
 * SDK is not served by any registry; only what the project uses is here.
 */
package ru.drarelor.api;

import android.os.Parcel;
import android.os.Parcelable;

import ru.drarelor.merchant.business.domain.ParcelableObject;

/**
 * Why an operation failed: the reader's text and its APIResult code.
 */
public class APIErrorResult extends ParcelableObject {

    public String ErrorText;
    public int ErrorCode;

    public APIErrorResult(int errorCode, String errorText) {
        ErrorCode = errorCode;
        ErrorText = errorText;
    }

    protected APIErrorResult(Parcel in) {
        ErrorCode = in.readInt();
        ErrorText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ErrorCode);
        dest.writeString(ErrorText);
    }

    public static final Parcelable.Creator<APIErrorResult> CREATOR = new Parcelable.Creator<APIErrorResult>() {
        @Override
        public APIErrorResult createFromParcel(Parcel in) {
            return new APIErrorResult(in);
        }

        @Override
        public APIErrorResult[] newArray(int size) {
            return new APIErrorResult[size];
        }
    };
}
