/*
 * Shows one driver account and its actions, taken from the first entry of EldeNoSettings.Accounts
 * whose isEnabled is true. onCreateView inflates the layout and wires each button to Acc, and
 * every handler returns early while Acc is null. onResume sets thisFragment, posts CreatePunto and
 * ReloadData to DD_IMAGE_BUTTONS, and may start a repeating timer that sends ZOND. ReloadData
 * shows, hides and fills the views from the account's flags; with no account it hides them all.
 * onPause cancels the timer and clears thisFragment, so later refresh calls are ignored.
 */
package eldeno.noorex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Page for a single driver account: the first enabled account found in EldeNoSettings.Accounts.
 */
public class TFragmentOneAccount extends TZoneRectViewClass {

    /**
     * Repeating timer created in onResume only when Acc.JShowCarsCount is set; onPause cancels it
     * and sets it back to null.
     */
    private CountDownTimer CDT = null;
    private TextView SAL_LABEL_PING;
    private TextView SAL_balance;
    private TextView SAL_GeoStr;
    private Button frame_one_account_button_geo;
    private TextView SAL_rating;
    private Button frame_one_account_button_rating;
    private Button frame_one_account_CallDisp;
    private ToggleButton frame_one_account_IsFree;

    /**
     * Result of CreatePunto; 0 means it has not run yet or produced nothing, and ReloadData then
     * calls it again.
     */
    int ButtonRectCount = 0;

    /**
     * Name passed to RefreshElementData that makes it redraw through DrawPunto.
     */
    static public final String FIELD_TYPE_BOXES = "BOXES";

    private Button frame_one_account_ButtonOrderCreate = null;
    private Button frame_one_account_Account = null;
    private Button frame_one_account_StartOrder = null;
    private Button frame_one_account_ButtonChangeCar = null;
    private Button frame_one_account_taksa_list = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frame_one_account, container, false);

        InitInterfaceVariables();

        SAL_LABEL_PING = (TextView) rootView.findViewById(R.id.SAL_LABEL_PING);
        frame_one_account_Account = (Button) rootView.findViewById(R.id.frame_one_account_Account);

        frame_one_account_ButtonOrderCreate = (Button) rootView.findViewById(R.id.frame_one_account_ButtonOrderCreate);
        frame_one_account_ButtonOrderCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Acc == null) return;
                if (!EldeNoSettings.isMainActivityExists()) return;
                AlertDialog ADConfirmCreateOrder = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getText(R.string.Warning).toString())
                        .setMessage(getResources().getText(R.string.question_create_order).toString())
                        .setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // When OrderCreateGetTo is false the order is sent at once with
                                // SendCreateOrder(0). Otherwise the geo screen opens in MODE 1 for
                                // this account, and if currentOnTopActivity is null nothing is
                                // sent but the dialog still closes.
                                if (!Acc.OrderCreateGetTo) {
                                    Acc.SendCreateOrder(0);
                                } else {
                                    // Запросить через отдельное окно
                                    if (EldeNoSettings.currentOnTopActivity!=null) {

                                        Bundle mBundleId = new Bundle();
                                        mBundleId.putInt("AccId", Acc.AccountInnerKey);
                                        mBundleId.putInt("MODE", 1);

                                        // Uses the activity stored as on top, not getActivity(),
                                        // as the context for the geo screen.
                                        Intent i = new Intent(EldeNoSettings.currentOnTopActivity, AOTAXI_Geo_ActivityClass.class);

                                        i.putExtras(mBundleId);
                                        startActivity(i);
                                    }
                                }

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getResources().getText(R.string.No).toString(), null)
                        .create();

                ADConfirmCreateOrder.show();

            }
        });

        SAL_GeoStr = (TextView) rootView.findViewById(R.id.SAL_GeoStr);
        SAL_rating = (TextView) rootView.findViewById(R.id.SAL_rating);
        SAL_balance = (TextView) rootView.findViewById(R.id.SAL_balance);

        frame_one_account_StartOrder = (Button) rootView.findViewById(R.id.frame_one_account_StartOrder);
        frame_one_account_CallDisp = (Button) rootView.findViewById(R.id.frame_one_account_ButtonCallDisp);
        frame_one_account_button_rating = (Button) rootView.findViewById(R.id.frame_one_account_button_rating);
        frame_one_account_button_geo = (Button) rootView.findViewById(R.id.frame_one_account_button_geo);
        frame_one_account_IsFree =  (ToggleButton) rootView.findViewById(R.id.frame_one_account_IsFree);
        frame_one_account_ButtonChangeCar = (Button) rootView.findViewById(R.id.frame_one_account_ButtonChangeCar);
        frame_one_account_taksa_list = (Button) rootView.findViewById(R.id.frame_one_account_taksa_list);

        frame_one_account_StartOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Acc == null) return;
                if (!EldeNoSettings.isMainActivityExists()) return;

                // -1 means no order is active. The local start is then requested by broadcasting a
                // "TCPMsg" intent whose StartLocalOrder extra carries the account key; otherwise a
                // dialog that Back cannot dismiss reports the active order.
                if (EldeNoSettings.CurrentAccountZakaz==-1) {
                    // Можно начинать, у нас еще не стартовали
                    // Заказ с телефона
                    Intent i = new Intent("TCPMsg").putExtra("StartLocalOrder", Acc.AccountInnerKey);
                    getActivity().sendBroadcast(i);
                } else {
                    AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
                    ad.setCancelable(false); // This blocks the 'BACK' button
                    ad.setMessage(getResources().getText(R.string.ErrorYouHaveActiveOrder).toString());
                    ad.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    ad.show();
                }

            }
        });

        frame_one_account_Account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Acc == null) return;

                Bundle mBundleId = new Bundle();
                mBundleId.putInt("AccId", Acc.AccountInnerKey);
                Intent i = new Intent(getActivity(), AOTAXI_Driver_Detail_ActivityClass.class);
                i.putExtras(mBundleId);
                // NEW_TASK makes the details screen start as a new task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(i);
            }
        });

        frame_one_account_IsFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Acc == null) return;

                // isChecked already holds the flipped state. The request goes out with that state,
                // then the toggle is set back, so the screen changes only when ReloadData later
                // copies Acc.isFree. Example: showing Busy and tapped gives on=true, a request to
                // become free, and the toggle unchecked again.
                boolean on = ((ToggleButton) v).isChecked();
                Acc.setDriverState(getActivity(), on);
                frame_one_account_IsFree.setChecked(!on);
            }
        });

        frame_one_account_CallDisp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Acc == null) return;

                Acc.CallDisp(getActivity());
            }
        });

        frame_one_account_button_geo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Acc == null) return;

                // Opens when no order is active at all, or when this account holds the active
                // order and allows JSetPlace. For example, with CurrentAccountZakaz=-1 it opens
                // whatever JSetPlace is.
                if ((Acc.JSetPlace && (EldeNoSettings.CurrentAccountZakaz==Acc.AccountInnerKey)) || (EldeNoSettings.CurrentAccountZakaz==-1)) {
                    Bundle mBundleId = new Bundle();
                    mBundleId.putInt("AccId", Acc.AccountInnerKey);
                    Intent i = new Intent(getActivity(), AOTAXI_Geo_ActivityClass.class);
                    i.putExtras(mBundleId);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(i);
                }
            }
        });

        frame_one_account_button_rating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Acc==null) return ;

                // Sends RATS through the account looked up by key in EldeNoSettings, not through
                // Acc directly.
                DriverAccount TmpAcc = EldeNoSettings.GetAccountByKey(Acc.AccountInnerKey);
                TmpAcc.SendTCPCommand("RATS");
            }
        });


        frame_one_account_ButtonChangeCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Acc==null) return ;
                // Each of these two buttons sends its own command: CARS for changing car and JTGO
                // for the taksa list.
                Acc.SendTCPCommand("CARS");
            }
        });

        frame_one_account_taksa_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Acc==null) return ;
                Acc.SendTCPCommand("JTGO");
            }
        });


        // Picks the first enabled account in list order; if none is enabled, Acc is not assigned
        // here.
        int i = 0;
        while (i<EldeNoSettings.Accounts.size()) {
            DriverAccount Acc1 = EldeNoSettings.Accounts.get(i);
            if (Acc1.isEnabled) {
                Acc = Acc1;
                break;
            }
            i++;
        }

        // The log shows "Unknown" when no account was picked.
        String AccountName ="Unknown";
        if (Acc!=null) AccountName = Acc.AccountName;
        if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>Init TFragmentOneAccount Account="+AccountName);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onResume TFragmentOneAccount");
        thisFragment = this;

        // The Runnable runs later on the UI thread from DD_IMAGE_BUTTONS's queue, so CreatePunto
        // and the first ReloadData run after onResume returns.
        DD_IMAGE_BUTTONS.post(new Runnable() {
            public void run() {
                ButtonRectCount = CreatePunto();
                ReloadData();
            }
        });

        if (Acc!=null) {
            if (Acc.JShowCarsCount) {
                // The length and the tick interval are both JFreeOrdersListUpdateInterval seconds
                // in milliseconds. For example, 30 gives 30000 ms, so ZOND goes out about every 30
                // seconds.
                CDT = new CountDownTimer((Acc.JFreeOrdersListUpdateInterval) * 1000, (Acc.JFreeOrdersListUpdateInterval) * 1000) {
                    public void onTick(long millisUntilFinished) {
                        Acc.SendTCPCommand("ZOND");
                    }

                    public void onFinish() {
                        // Restarting in onFinish makes the timer repeat until onPause cancels it.
                        CDT.start();
                    }
                }.start();
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onPause TFragmentOneAccount");
        // Cancelled and set to null so the next onResume builds a new timer from the current
        // interval.
        if (CDT!=null) {
            CDT.cancel();
        }
        CDT = null;
        thisFragment = null;
    }

    public void RefreshElementData(String ElementInnerName) {
        // Обновляем одну картинку
        if (thisFragment==null) return;

        // Only BOXES is handled; other names are ignored.
        if (ElementInnerName.equals(FIELD_TYPE_BOXES)) {
            if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>TFragmentOneAccount RefreshElementData BOXES");
            DrawPunto();
        }
        return;
    }


    public void RefreshAdapters() {
        if (thisFragment!=null) {
            // Unlike the messages page, a full ReloadData runs here instead of just notifying
            // adapters.
            ReloadData();
        }
    }

    public void ReloadData() {

        String Geo;
        if (thisFragment!=null) {
            if (Acc==null) {

                // Убираем все

                frame_one_account_ButtonOrderCreate.setVisibility(View.GONE);
                SAL_LABEL_PING.setVisibility(View.GONE);
                SAL_GeoStr.setVisibility(View.GONE);
                frame_one_account_button_geo.setVisibility(View.GONE);
                SAL_rating.setVisibility(View.GONE);
                frame_one_account_button_rating.setVisibility(View.GONE);
                frame_one_account_CallDisp.setVisibility(View.GONE);
                frame_one_account_IsFree.setVisibility(View.GONE);
                frame_one_account_StartOrder.setVisibility(View.GONE);
                frame_one_account_Account.setVisibility(View.GONE);
                frame_one_account_taksa_list.setVisibility(View.GONE);
                frame_one_account_ButtonChangeCar.setVisibility(View.GONE);
                SAL_balance.setVisibility(View.GONE);

            } else {

                // Covers the case where the posted CreatePunto has not run yet or returned 0.
                if (ButtonRectCount==0) {
                    ButtonRectCount =  CreatePunto();
                }

                // Shown only for accounts with isOrderCreate, and usable only while the account is
                // free.
                if (Acc.isOrderCreate) {
                    frame_one_account_ButtonOrderCreate.setVisibility(View.VISIBLE);
                    frame_one_account_ButtonOrderCreate.setEnabled(Acc.isFree);
                } else {
                    frame_one_account_ButtonOrderCreate.setVisibility(View.GONE);
                }

                // A local account shows only the start-order button. The balance text reads the
                // Local string, and its visibility is not changed in this branch.
                if (Acc.isLocal) {
                    SAL_LABEL_PING.setVisibility(View.GONE);

                    SAL_balance.setText(getResources().getText(R.string.balance).toString()+ ": " +
                            getResources().getText(R.string.Local).toString());

                    SAL_GeoStr.setVisibility(View.GONE);
                    frame_one_account_button_geo.setVisibility(View.GONE);
                    SAL_rating.setVisibility(View.GONE);
                    frame_one_account_button_rating.setVisibility(View.GONE);
                    frame_one_account_CallDisp.setVisibility(View.GONE);
                    frame_one_account_IsFree.setVisibility(View.GONE);
                    frame_one_account_StartOrder.setVisibility(View.VISIBLE);
                    frame_one_account_taksa_list.setVisibility(View.GONE);
                    frame_one_account_ButtonChangeCar.setVisibility(View.GONE);
                    frame_one_account_Account.setVisibility(View.GONE);

                } else {
                    SAL_balance.setText(getResources().getText(R.string.balance).toString()+ ": " + Acc.balance);

                    // The ping is shown only when the account is authorized and the last ping is
                    // positive. Colors: up to 100 is white, 101 to 200 is gold, above 200 is red;
                    // for example, 150 is gold.
                    if ((Acc.isAuth) && (Acc.NOOP_LAST_PING>0)) {
                        SAL_LABEL_PING.setText(getResources().getText(R.string.Ping).toString()+ ": " + Integer.toString(Acc.NOOP_LAST_PING));
                        if (Acc.NOOP_LAST_PING<=100) {
                            SAL_LABEL_PING.setTextColor(getResources().getColor(R.color.white));
                        }

                        if ((Acc.NOOP_LAST_PING>100) && (Acc.NOOP_LAST_PING <= 200)) {
                            SAL_LABEL_PING.setTextColor(getResources().getColor(R.color.gold));
                        }

                        if (Acc.NOOP_LAST_PING > 200) {
                            SAL_LABEL_PING.setTextColor(getResources().getColor(R.color.red));
                        }

                    } else {
                        // Otherwise the label shows only "-".
                        SAL_LABEL_PING.setText("-");
                    }

                    frame_one_account_Account.setVisibility(View.VISIBLE);

                    if (Acc.JSetFree) {
                        frame_one_account_IsFree.setVisibility(View.VISIBLE);
                        // The Free/Busy texts are set only while the main activity exists.
                        if (EldeNoSettings.isMainActivityExists()) {
                            frame_one_account_IsFree.setTextOn(getResources().getText(R.string.Free).toString());
                            frame_one_account_IsFree.setTextOff(getResources().getText(R.string.Busy).toString());
                        }
                        frame_one_account_IsFree.setChecked(Acc.isFree);
                        // The toggle is locked for the account that holds the active order, so its
                        // state cannot change during that order.
                        if (Acc.AccountInnerKey==EldeNoSettings.CurrentAccountZakaz)
                            frame_one_account_IsFree.setEnabled(false);
                        else
                            frame_one_account_IsFree.setEnabled(true);
                    } else {
                        frame_one_account_IsFree.setVisibility(View.GONE);
                    }

                    SAL_GeoStr.setVisibility(View.VISIBLE);
                    SAL_rating.setVisibility(View.VISIBLE);
                    frame_one_account_StartOrder.setVisibility(View.GONE);

                    if (Acc.JDispPhone.length()>0) {
                        frame_one_account_CallDisp.setVisibility(View.VISIBLE);
                    } else {
                        frame_one_account_CallDisp.setVisibility(View.GONE);
                    }

                    // The zone name comes from the driver's zone number. With JShowQueueNum the
                    // queue is appended, e.g. a queue of 3 adds "(3)".
                    Geo = Acc.ZoneObject.GetGeoName(Acc.WhereDriverZoneNumber);
                    if (Acc.JShowQueueNum) Geo = Geo + "(" + Acc.QUEUE + ")";

                    SAL_GeoStr.setText(getResources().getText(R.string.Geo).toString()+ ": " + Geo);

                    // The balance line stays visible only with JShowBalance.
                    if (Acc.JShowBalance) {
                        SAL_balance.setVisibility(View.VISIBLE);
                        SAL_balance.setText(getResources().getText(R.string.balance).toString()+ ": " + Acc.balance);
                    } else {
                        SAL_balance.setVisibility(View.GONE);

                    }

                    frame_one_account_button_geo.setVisibility(View.VISIBLE);

                    if (Acc.JShowRating) {
                        SAL_rating.setVisibility(View.VISIBLE);
                        SAL_rating.setText(getResources().getText(R.string.Rating).toString() + ": " + Acc.rating);
                        frame_one_account_button_rating.setVisibility(View.VISIBLE);
                    } else {
                        // Without JShowRating, the rating label shows the queue when JShowQueueNum
                        // is set and is hidden otherwise; the rating button is hidden in both
                        // cases.
                        if (Acc.JShowQueueNum) {
                            SAL_rating.setText(getResources().getText(R.string.Queue).toString() + ": " + Acc.QUEUE);
                        } else {
                            SAL_rating.setVisibility(View.GONE);
                        }
                        frame_one_account_button_rating.setVisibility(View.GONE);
                    }

                    // The taksa list button appears only when TaksaGroupCount is nonzero.
                    if (Acc.TaksaGroupCount==0) {
                        frame_one_account_taksa_list.setVisibility(View.GONE);
                    } else {
                        frame_one_account_taksa_list.setVisibility(View.VISIBLE);
                    }
                }

                // Runs for every non-null account, local or not, after all the visibility changes.
                DrawPunto();

            }
        }
    }

}
