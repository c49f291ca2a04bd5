/*
 * Stand-in for the external card-reader app (the payment service behind the ru.drarelor SDK),
 * written for this project from its callers (activities/BankCardPaymentActivity and
 * ru.drarelor.api.ems.demo.method.GetVersion). The real reader app and its payment service cannot
 * be had, so this plain activity answers the same intents itself, and declines every payment.
 */
package ru.drarelor.standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;

import ru.drarelor.api.APIErrorResult;
import ru.drarelor.api.APIPaymentResult;
import ru.drarelor.api.APIResult;

/**
 * Answers the card reader's intents through setResult and finish, with no screen:
 * <ul>
 * <li>ru.drarelor.GET_PARAMETERS: RESULT_OK, "TableParameters" = a JSON object with this reader's
 * TerminalID, which every payment request must carry back (ems.demo Utils.getDefaultParameters
 * puts it on the request);</li>
 * <li>ru.drarelor.PAYMENT: RESULT_CANCELED with the reason as "errorResult" (APIErrorResult),
 * "ErrorText" and "ErrorCode" (APIResult code). The payment is declined as such (DECLINED),
 * and also when the request lacks the TerminalID (NO_PARAMETERS) or a positive "Amount" in
 * kopecks (WRONG_AMOUNT);</li>
 * <li>ru.drarelor.GET_VERSION: RESULT_OK, "Version" = this reader's version.</li>
 * </ul>
 */
public class CardReaderStandIn extends Activity {

    static final String ACTION_GET_PARAMETERS = "ru.drarelor.GET_PARAMETERS";
    static final String ACTION_PAYMENT = "ru.drarelor.PAYMENT";
    static final String ACTION_GET_VERSION = "ru.drarelor.GET_VERSION";

    static final String VERSION = "1.0-standin";
    static final String TERMINAL_ID = "STANDIN-0001";

    /**
     * Test hook, set by no main code: null (always, in the program) declines every payment. A test
     * may set a card number here, from code that lies among the tests, to make a valid payment
     * request be answered as paid with that card: RESULT_OK with the masked card number, a fresh
     * authorization code and RRN, as a "result" APIPaymentResult when the request asks
     * "GetPayInfo" = 1, else as the plain extras CardNumber, AuthorizationCode and RRNCode.
     */
    static volatile String paidWithCard = null;

    private static final Random random = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent request = getIntent();
        String action = request == null ? null : request.getAction();
        if (ACTION_GET_PARAMETERS.equals(action)) {
            answerParameters();
        } else if (ACTION_PAYMENT.equals(action)) {
            answerPayment(request);
        } else if (ACTION_GET_VERSION.equals(action)) {
            setResult(RESULT_OK, new Intent().putExtra("Version", VERSION));
        } else {
            decline(APIResult.UNKNOWN_OPERATION);
        }
        finish();
    }

    private void answerParameters() {
        JSONObject table = new JSONObject();
        try {
            table.put("TerminalID", TERMINAL_ID);
        } catch (JSONException e) {
            decline(APIResult.UNKNOWN_ERROR);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("TableParameters", table.toString()));
    }

    private void answerPayment(Intent request) {
        if (!TERMINAL_ID.equals(request.getStringExtra("TerminalID"))) {
            decline(APIResult.NO_PARAMETERS);
            return;
        }
        int amount = request.getIntExtra("Amount", 0);
        if (amount <= 0) {
            decline(APIResult.WRONG_AMOUNT);
            return;
        }
        String card = paidWithCard;
        if (card == null) {
            decline(APIResult.DECLINED);
            return;
        }

        String cardNumber = mask(card);
        String authorizationCode = digits(6);
        String rrnCode = digits(12);
        Intent answer = new Intent();
        if (request.getIntExtra("GetPayInfo", 0) == 1) {
            answer.putExtra("result", new APIPaymentResult(cardNumber, authorizationCode, rrnCode));
        } else {
            answer.putExtra("CardNumber", cardNumber);
            answer.putExtra("AuthorizationCode", authorizationCode);
            answer.putExtra("RRNCode", rrnCode);
        }
        setResult(RESULT_OK, answer);
    }

    private void decline(APIResult reason) {
        Intent answer = new Intent();
        answer.putExtra("errorResult", new APIErrorResult(reason.code, reason.text));
        answer.putExtra("ErrorText", reason.text);
        answer.putExtra("ErrorCode", reason.code);
        setResult(RESULT_CANCELED, answer);
    }

    /** All but the last four digits hidden, e.g. "4111111111111111" gives "************1111". */
    static String mask(String card) {
        String number = card.replaceAll("[^0-9]", "");
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            masked.append(i < number.length() - 4 ? '*' : number.charAt(i));
        }
        return masked.toString();
    }

    private static String digits(int count) {
        StringBuilder s = new StringBuilder();
        synchronized (random) {
            for (int i = 0; i < count; i++) {
                s.append((char) ('0' + random.nextInt(10)));
            }
        }
        return s.toString();
    }
}
