/*
 * Collects the final price, and the odometer reading where distance applies, for the driver
 * account passed as AccId, and passes them to changeOrderState under the codes ODOM, SETS or SETP.
 * onCreate picks which widgets show from the account flags and fills in a suggested price. onClick
 * handles recalculation, confirmation and cancel, and tests the same account flags again, so both
 * stages take the same branch. While resumed, the screen is the one held in
 * LocalSettings.currentOnTopActivity.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

/**
 * Price entry dialog shown when an order finishes. It also takes the odometer value when km input
 * applies. The screen finishes if onCreate returns early.
 */
public class EnterOrderPriceActivity extends Activity implements View.OnClickListener {

    /**
     * Key of the account from the AccId extra; onCreate finishes at once while it stays -1.
     */
    private int account = -1;
    private DriverAccount driverAccount = null;
    private TextView PE_PriceWDiscount = null; // цена с учетом скидки
    private Button PE_ReCalc = null; // кнопка для пересчета
    private EditText PE_Price = null; // сумма для редактирования
    private RelativeLayout LayOutDiscount = null; // кнопка и пересчитанная цена.
    /**
     * Order place from the ZakazPlace extra. It is compared with OrderPlaceEnterKmBegin to choose
     * the begin or end odometer label and the matching argument slot in the ODOM call, and it is
     * passed on in SETS.
     */
    private int ZakazPlace = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!LocalSettings.isScreenRotate)setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.price_enter);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // Bundle.getInt without a default yields 0 when the extra is absent, so only an explicit
        // -1 takes the early exit below.
        account = b.getInt("AccId");

        // On -1, or when no account matches the key, the screen finishes before any button
        // listeners are set.
        if(account == -1) { finish(); return; }

        driverAccount = AccountsManager.getAccountByKey(account);

        if(driverAccount == null) { finish(); return; }

        ZakazPlace = b.getInt("ZakazPlace");

        TextView PE_Odometer=(TextView)findViewById(R.id.PE_Odometer);

        TextView PE_OdometerStr=(TextView)findViewById(R.id.PE_OdometerStr);

        // The odometer row shows when km input is on, or when km-by-hour pay applies and hourpay
        // is set. onClick tests this same condition before sending ODOM, so the two must change
        // together.
        if (driverAccount.isKmEnabled || (driverAccount.IsKmHourPay && driverAccount.hourpay)) {
            // The begin label applies only with isKmEnabled and a place equal to
            // OrderPlaceEnterKmBegin; onClick uses the same test to put the reading in the begin
            // slot.
            if(driverAccount.isKmEnabled && driverAccount.OrderPlaceEnterKmBegin==ZakazPlace)

                PE_Odometer.setText(this.getResources().getText(R.string.EnterKmBegin).toString());
            else
                PE_Odometer.setText(this.getResources().getText(R.string.EnterKmEnd).toString());

            // The reading field is prefilled with the account's OrderDistance, which the driver
            // may overwrite.
            PE_OdometerStr.setText(TypeUtils.floatToStr(driverAccount.OrderDistance));

        } else {
            PE_Odometer.setVisibility(8);
            PE_OdometerStr.setVisibility(8);
        }

        TextView PE_header = (TextView) findViewById(R.id.PE_header);
        TextView PE_Bottom = (TextView) findViewById(R.id.PE_Bottom);
        PE_PriceWDiscount = (TextView) findViewById(R.id.PE_PriceWDiscount);
        PE_ReCalc = (Button) findViewById(R.id.PE_ReCalc);
        PE_Price = (EditText) findViewById(R.id.PE_Price);
        LayOutDiscount = (RelativeLayout) findViewById(R.id.LayOutDiscount);

        // With neither JEnterPrice nor isManualEnterPriceDriver set, the price widgets are hidden
        // and no ReCalc listener is attached; OK then sends SETS rather than SETP.
        if (!driverAccount.JEnterPrice && !driverAccount.isManualEnterPriceDriver) {
            PE_header.setVisibility(8);
            PE_Bottom.setVisibility(8);
            LayOutDiscount.setVisibility(8);
            PE_Price.setVisibility(8);

        } else {
            // The bottom line always shows JMinPrice, and DiscountString is appended after a comma
            // when it is not empty; the header changes with it.
            if (driverAccount.DiscountString.length() == 0) {
                // скидка не предусмотрена

                PE_header.setText(this.getResources().getText(R.string.EnterOrderPrice).toString() + ":");
                PE_Bottom.setText(this.getResources().getText(R.string.Minimum).toString() + ":" + TypeUtils.floatToStr(driverAccount.JMinPrice));

            } else {
                // скидка предусмотрена

                PE_header.setText(this.getResources().getText(R.string.EnterOrderFullPrice).toString() + ":");
                PE_Bottom.setText(this.getResources().getText(R.string.Minimum).toString() + ":" + TypeUtils.floatToStr(driverAccount.JMinPrice) + ", " + driverAccount.DiscountString);
            }

            // The editable field gets the rounded full price, and this label gets
            // GetFinalPrice(true), so the two start as the full price and the price after
            // discount.
            PE_PriceWDiscount.setText(TypeUtils.floatToStr(driverAccount.GetFinalPrice(true)));

            PE_ReCalc.setOnClickListener(this);

            // предложение по умолчанию
            PE_Price.setText(TypeUtils.floatToStr(driverAccount.GetRoundPrice(driverAccount.GetFullPrice(true))));
        }

        Button CE_ButtonOK = (Button) findViewById(R.id.CE_ButtonOK);
        Button CE_ButtonCancel = (Button) findViewById(R.id.CE_ButtonCancel);

        CE_ButtonOK.setOnClickListener(this);
        CE_ButtonCancel.setOnClickListener(this);
    }

    /**
     * Only ReCalc, OK and Cancel register this listener, and ReCalc only in price-entry mode.
     */
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.PE_ReCalc:// кнопка пересчитать
                // The typed full price goes through GetPriceWithDiscount and then GetRoundPrice;
                // only the preview label changes and nothing is sent.
                float PriceType = TypeUtils.strToFloat(PE_Price.getText().toString());
                PE_PriceWDiscount.setText(TypeUtils.floatToStr(driverAccount.GetRoundPrice(driverAccount.GetPriceWithDiscount(PriceType))));
                break;

            case R.id.CE_ButtonOK:

                // isClose stays false only when the typed price is rejected, which keeps the
                // dialog open for correction.
                boolean isClose = false;
                float PriceType2 = TypeUtils.strToFloat(PE_Price.getText().toString());

                // ODOM is sent before the price is checked, so a rejected price still sends it,
                // and each later OK press sends it again.
                if (driverAccount.isKmEnabled || (driverAccount.IsKmHourPay && driverAccount.hourpay)) {
                    String odemeterValue = ((TextView)findViewById(R.id.PE_OdometerStr)).getText().toString();

                    // A begin reading goes in the sixth argument and an end reading in the
                    // seventh; the other slot stays empty.
                    if(driverAccount.isKmEnabled && driverAccount.OrderPlaceEnterKmBegin==ZakazPlace){
                        driverAccount.changeOrderState("ODOM",driverAccount.ZakazUniKey,0, "","",odemeterValue,"", "",Integer.toString(driverAccount.DiscountsObject.vPointsDiscount));
                    }
                    else {
                        driverAccount.changeOrderState("ODOM",driverAccount.ZakazUniKey,0, "","","",odemeterValue,"",Integer.toString(driverAccount.DiscountsObject.vPointsDiscount));
                    }
                }

                if (!driverAccount.JEnterPrice && !driverAccount.isManualEnterPriceDriver) {
                    isClose = true;

                    // если текущий заказ с таксометром, то остановить таксометр
                    if(ZakazPlace==100 && driverAccount.isTaximeterProcess)
                        driverAccount.stopTaximeter();

                    // For place 100 with a running taximeter, the taximeter is stopped before the
                    // state is sent. SETS carries ZakazPlace and no price.
                    driverAccount.changeOrderState("SETS",driverAccount.ZakazUniKey,ZakazPlace, "","","","", "",Integer.toString(driverAccount.DiscountsObject.vPointsDiscount));

                } else if ((PriceType2 >= driverAccount.JMinPrice) || driverAccount.isDiscount) {
                    isClose = true;

                    // если текущий заказ с таксометром, то остановить таксометр
                    if(ZakazPlace==100 && driverAccount.isTaximeterProcess)
                        driverAccount.stopTaximeter();

                    // The raw field text goes into SETP, not the parsed float.
                    driverAccount.changeOrderState("SETP",driverAccount.ZakazUniKey,0, PE_Price.getText().toString(),"","","", "",Integer.toString(driverAccount.DiscountsObject.vPointsDiscount));

                } else {
                    ((TextView) findViewById(R.id.PE_Bottom)).setText(this.getResources().getText(R.string.ErrorIllegalPrice).toString() + " " + this.getResources().getText(R.string.Minimum).toString() + ":" + TypeUtils.floatToStr(driverAccount.JMinPrice));
                }

                if (isClose) finish();

                break;

            case R.id.CE_ButtonCancel:
                finish();
                break;
        }
    }

    /**
     * Back closes like Cancel and sends nothing.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LogUtils.log("onPause EnterOrderPriceActivity");
        // Cleared here and set in onResume, so currentOnTopActivity names this screen only while
        // it is in the foreground.
        LocalSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LocalSettings.currentOnTopActivity = this;
        LogUtils.log("onResume EnterOrderPriceActivity");
    }

}
