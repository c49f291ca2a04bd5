/*
 * Lets the driver enter the order price and, when odometer readings apply, confirm the distance,
 * then reports them through Acc.ChangeOrderState. onCreate reads "AccId" and "ZakazPlace" from the
 * intent, finishes on an unknown account, and shows or hides the odometer and price sections from
 * the account flags. On OK, an "ODOM" command is sent when odometer entry applies. Then either
 * "SETP" with the typed price or "SETS" with ZakazPlace follows, and the screen closes only when
 * that last step goes through. ReCalc previews the discounted price for the typed amount.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AOTAXI_EnterPrice_ActivityClass extends Activity implements View.OnClickListener
{
    private int Account = -1;
    private DriverAccount Acc = null;

    ///// controls
    private TextView PE_PriceWDiscount = null;                      // Сумма со скидкой
    private Button PE_ReCalc = null;                                // Пересчитать сумму с учетом скидки
    private EditText PE_Price = null;                               // Ручной ввод цены
    private RelativeLayout LayOutDiscount = null;                   // Таблица с ценой и скидкой
    /**
     * Order stage passed by the caller. It selects the begin or end odometer label and argument
     * slot, and at 100 with the taximeter running it stops the taximeter before the price or state
     * is sent.
     */
    private int ZakazPlace = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!EldeNoSettings.isScreenRotate)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.price_enter);

        Account = getIntent().getExtras().getInt("AccId");

        // On an unknown account the screen finishes before any listeners are attached.
        if (Account == -1)
        {
            finish();
            return;
        }

        Acc = EldeNoSettings.GetAccountByKey(Account);

        if (Acc == null)
        {
            finish();
            return;
        }

        ZakazPlace = getIntent().getExtras().getInt("ZakazPlace");

        TextView PE_Odometer = (TextView)findViewById(R.id.PE_Odometer);
        TextView PE_OdometerStr = (TextView)findViewById(R.id.PE_OdometerStr);

        // The odometer rows appear when km entry is enabled, or when both IsKmHourPay and hourpay
        // are set. The OK handler uses the same condition to decide whether to send ODOM.
        if (!Acc.isKmEnabled && ( !Acc.IsKmHourPay || !Acc.hourpay))
        {
            PE_Odometer.setVisibility(View.GONE);
            PE_OdometerStr.setVisibility(View.GONE);
        }
        else
        {
            // This is the starting reading only with km entry enabled and the stage equal to
            // OrderPlaceEnterKmBegin. Every other visible case, including hourly pay, is treated
            // as the end reading.
            if (Acc.isKmEnabled && Acc.OrderPlaceEnterKmBegin == ZakazPlace)
            {
                PE_Odometer.setText(this.getResources().getText(R.string.EnterKmBegin).toString());
            }
            else
            {
                PE_Odometer.setText(this.getResources().getText(R.string.EnterKmEnd).toString());
            }

            PE_OdometerStr.setText(EldeNoSettings.FloatToStr(Acc.OrderDistance));
        }

        TextView PE_header = (TextView)findViewById(R.id.PE_header);
        TextView PE_Bottom = (TextView)findViewById(R.id.PE_Bottom); // Расшифровка скидки и минимальной цены
        PE_PriceWDiscount = (TextView)findViewById(R.id.PE_PriceWDiscount);
        PE_ReCalc = (Button)findViewById(R.id.PE_ReCalc);
        PE_Price = (EditText)findViewById(R.id.PE_Price);
        LayOutDiscount = (RelativeLayout)findViewById(R.id.LayOutDiscount);

        // Price controls exist only when the driver may enter a price. Otherwise ReCalc gets no
        // listener, and OK sends SETS instead of SETP.
        if (!Acc.JEnterPrice && !Acc.isManualEnterPriceDriver)
        {
            PE_header.setVisibility(View.GONE);
            PE_Bottom.setVisibility(View.GONE);
            LayOutDiscount.setVisibility(View.GONE);
            PE_Price.setVisibility(View.GONE);

        }
        else
        {
            // With an empty DiscountString the header asks for the order price. Otherwise it asks
            // for the full price, and the discount text is appended to the minimum line.
            if (Acc.DiscountString.length() == 0)
            {
                PE_header.setText(this.getResources().getText(R.string.EnterOrderPrice).toString() + ":");
                PE_Bottom.setText(this.getResources().getText(R.string.Minimum).toString() +":" + EldeNoSettings.FloatToStr(Acc.JMinPrice));
            }
            else
            {
                PE_header.setText(this.getResources().getText(R.string.EnterOrderFullPrice).toString() + ":");
                PE_Bottom.setText(this.getResources().getText(R.string.Minimum).toString() +":" + EldeNoSettings.FloatToStr(Acc.JMinPrice) + ", " + Acc.DiscountString);
            }

            PE_PriceWDiscount.setText(EldeNoSettings.FloatToStr(Acc.GetFinalPrice(true)));
            PE_ReCalc.setOnClickListener(this);

            // The field starts at the rounded full price, while PE_PriceWDiscount shows the final
            // price from the account.
            PE_Price.setText(EldeNoSettings.FloatToStr(Acc.GetRoundPrice(Acc.GetFullPrice(true))));
        }

        Button PE_ButtonOK = (Button)findViewById(R.id.CE_ButtonOK);
        PE_ButtonOK.setOnClickListener(this);

        Button PE_ButtonCancel = (Button)findViewById(R.id.CE_ButtonCancel);
        PE_ButtonCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.CE_ButtonOK:
                float Price;
                boolean isOk = false;

                // Parsed through StrToFloat only for the minimum check; the SETP command carries
                // the field text as typed.
                Price = EldeNoSettings.StrToFloat(PE_Price.getText().toString());

                if (Acc.isKmEnabled || (Acc.IsKmHourPay && Acc.hourpay))
                {
                    TextView PE_OdometerStr = (TextView)findViewById(R.id.PE_OdometerStr);
                    String Km = PE_OdometerStr.getText().toString();
                    // The reading goes in the sixth argument for the starting value and in the
                    // seventh for the end value, matching the label chosen in onCreate.
                    if (Acc.isKmEnabled && Acc.OrderPlaceEnterKmBegin == ZakazPlace)
                    {
                        Acc.ChangeOrderState("ODOM", Acc.ZakazUniKey, 0,"", "", Km, "", "",Integer.toString(Acc.DiscountsObject.vPointsDiscount));
                    }
                    else
                    {
                        Acc.ChangeOrderState("ODOM", Acc.ZakazUniKey, 0, "", "", "", Km, "",Integer.toString(Acc.DiscountsObject.vPointsDiscount));
                    }
                }

                if (Acc.JEnterPrice || Acc.isManualEnterPriceDriver)
                {
                    // A discount bypasses the minimum. With JMinPrice 100, typing 80 without a
                    // discount shows ErrorIllegalPrice and keeps the screen open, while the same
                    // 80 with isDiscount set is sent. ODOM has already gone out before this check.
                    if (Price >= Acc.JMinPrice || Acc.isDiscount)
                    {
                        if (ZakazPlace == 100 && Acc.isTaximeterProcess) Acc.GPXStopTaximeter();
                        Acc.ChangeOrderState("SETP", Acc.ZakazUniKey, 0, PE_Price.getText().toString(), "", "", "", "",Integer.toString(Acc.DiscountsObject.vPointsDiscount));
                        isOk = true;
                    }
                    else
                    {
                        TextView PE_Bottom = (TextView)findViewById(R.id.PE_Bottom);
                        PE_Bottom.setText(this.getResources().getText(R.string.ErrorIllegalPrice).toString() + " " + this.getResources().getText(R.string.Minimum).toString() + ":" + EldeNoSettings.FloatToStr(Acc.JMinPrice));
                    }
                }
                else
                {
                    isOk = true;
                    if (ZakazPlace == 100 && Acc.isTaximeterProcess) Acc.GPXStopTaximeter();
                    // Without price entry only the stage change is sent, with ZakazPlace as the
                    // third argument and the price and odometer fields left empty.
                    Acc.ChangeOrderState("SETS", Acc.ZakazUniKey, ZakazPlace, "", "", "", "", "",Integer.toString(Acc.DiscountsObject.vPointsDiscount));
                }

                if (isOk) finish();

                break;
            case R.id.PE_ReCalc:
                Price = EldeNoSettings.StrToFloat(PE_Price.getText().toString());
                // Uses the typed amount rather than the initial full price, so the preview follows
                // edits. The discount is applied first and the result is then rounded.
                PE_PriceWDiscount.setText(EldeNoSettings.FloatToStr(Acc.GetRoundPrice(Acc.GetPriceWithDiscount(Price))));
                break;

            case R.id.CE_ButtonCancel:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        EldeNoSettings.PrintDebug("====>onPause AOTAXI_EnterPrice_ActivityClass");
        // currentOnTopActivity points here only between onResume and onPause.
        EldeNoSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        EldeNoSettings.currentOnTopActivity = this;
        EldeNoSettings.PrintDebug("====>onResume AOTAXI_EnterPrice_ActivityClass");
    }
}
