/*
 * Shows a driver account's bank cards in a list and lets the user request a new card, refresh the
 * list or pay a sum by card. Requests go out through the account's TCP command channel or
 * BankCardService. Replies arrive as local broadcasts, which are handled only between onResume and
 * onPause. Each reply either replaces the stored card list and the adapter's items, shows a
 * message, or opens a registration page in a browser. setDriverAccount must supply an account
 * before any button can send a request; otherwise the user sees a no-account message. The
 * sum-entry popup is held in one field, so at most one is open, and it is dismissed when the view
 * is destroyed.
 */
package eldeno.noorex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.R;
import eldeno.noorex.adapters.BankCardAdapter;
import eldeno.noorex.dto.BankCard;
import eldeno.noorex.dto.BankCardListDto;
import eldeno.noorex.events.CommandType;
import eldeno.noorex.events.EventType;
import eldeno.noorex.events.MessageQueueCommands;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.BankCardService;
import eldeno.noorex.services.LocalMessageService;
import eldeno.noorex.services.MessageServiceAction;
import eldeno.noorex.services.ServiceLocator;
import eldeno.noorex.utils.LogUtils;

public class FragmentBankCards extends FragmentPage implements FragmentDriverBase {
    private BroadcastReceiver brReceiver = null;
    private BankCardAdapter adapter;
    private Button buttonBankCardAdd = null;
    private Button buttonBankCardRefresh = null;
    private Button buttonBankCardPay = null;
    private RecyclerView recyclerView;
    private List<BankCard> bankCardList;
    private PopupWindow popupWindowEnterSum = null;
    private DriverAccount driverAccount;
    /**
     * Looked up from the service locator once, when the fragment object is constructed.
     */
    private BankCardService bankCardService = (BankCardService) ServiceLocator.getInstance().getInstanceByClass(BankCardService.class);

    @Override
    public void setDriverAccount(int accountKey) {
        // setDriverAccount and onCreateView may run in either order. Here the adapter is rebuilt
        // with the account's key and attached only if the view already exists; onCreateView
        // attaches it in the other case.
        driverAccount = AccountsManager.getAccountByKey(accountKey);

        adapter = new BankCardAdapter((AppCompatActivity) getActivity(), new ArrayList<>(), driverAccount.accountInnerKey);
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
        LogUtils.log("init FragmentBankCards account=" + driverAccount.AccountName);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frame_bank_card_list_view, container, false);

        recyclerView = ((RecyclerView) rootView.findViewById(R.id.BankCardListView));
        // If no account has been set yet, the adapter gets a null key; setDriverAccount later
        // replaces it.
        adapter = new BankCardAdapter((AppCompatActivity) getActivity(), new ArrayList<>(), driverAccount != null ? Integer.valueOf(driverAccount.accountInnerKey) : null);
        recyclerView.setAdapter(adapter);

        buttonBankCardAdd = (Button) rootView.findViewById(R.id.ButtonBankCardAdd);
        buttonBankCardAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check reads the last list received, so before any list arrives it returns
                // false and the request is sent.
                if (checkActiveCard()) {
                    Toast.makeText(getContext(), getString(R.string.BankCardAlreadyExist), Toast.LENGTH_SHORT).show();
                    return;
                }
                sendRequestAddCard();
                Toast.makeText(getContext(), getString(R.string.BankCardAddRequestSended), Toast.LENGTH_LONG).show();
            }
        });
        buttonBankCardRefresh = (Button) rootView.findViewById(R.id.ButtonBankCardRefresh);
        buttonBankCardRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadBankCardList();
            }
        });
        buttonBankCardPay = (Button) rootView.findViewById(R.id.ButtonBankCardPay);
        buttonBankCardPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Paying needs at least one card in the "active" state in the last received list.
                if (!checkActiveCard()) {
                    Toast.makeText(getContext(), getString(R.string.BankCardNoActive), Toast.LENGTH_SHORT).show();
                    return;
                }
                showPopupWindowEnterSum();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtils.log("onResume FragmentBankCards");

        thisFragment = this;

        // onPause clears the receiver, so a new one is built on every resume.
        if (brReceiver == null) {
            brReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // One intent may carry both a card list and a command. The list is applied
                    // first, and the command is then handled only if one is present.
                    if (intent.hasExtra(EventType.BANK_CARD_LIST.name())) {
                        String jsonString = intent.getStringExtra(EventType.BANK_CARD_LIST.name());
                        setBankCardList(BankCardListDto.getCardList(jsonString));
                    }

                    if (!intent.hasExtra(EventType.COMMAND_FROM_SERVICE.name()))
                        return;

                    // valueOf throws IllegalArgumentException if the command name matches no
                    // constant.
                    MessageQueueCommands command = MessageQueueCommands.valueOf(intent.getStringExtra(EventType.COMMAND_FROM_SERVICE.name()));
                    String message = intent.getStringExtra(EventType.MESSAGE.name());
                    switch (command) {
                        case EVENT_PAYMENT_ERROR:
                        case EVENT_PAYMENT_CANCEL:
                        case EVENT_CARD_REG_ERROR:
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            break;
                        // After a card is registered or deleted, the list is requested again so
                        // the shown cards match the server.
                        case EVENT_CARD_REG_SUCCESS:
                        case EVENT_CARD_REG_DELETED:
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            reloadBankCardList();
                            break;
                        case EVENT_PAYMENT_SUCCESS:
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            break;
                        // The page address travels in its own URL extra, separate from the message
                        // text.
                        case EVENT_CARD_REG_URL:
                            // обработаем команду, которая открывает браузер с указанной страницей.
                            String url = intent.getStringExtra(EventType.URL.name());
                            openWebPage(url);
                            break;


                    }

                }
            };
        }

        // Broadcasts sent while the fragment is paused are not received, so the list is requested
        // again on every resume.
        LocalMessageService.registerReceiver(brReceiver, MessageServiceAction.ACTIVITY);


        reloadBankCardList();

    }

    @Override
    public void onPause() {
        super.onPause();

        LogUtils.log("onPause FragmentBankCards");

        thisFragment = null;

        // Unregistering here pairs with registerReceiver in onResume. Clearing the field lets the
        // next resume build and register a fresh receiver.
        if (brReceiver != null) LocalMessageService.unregisterReceiver(brReceiver);
        brReceiver = null;
    }

    @Override
    public void onDestroyView() {
        // The popup is dismissed before the view goes away, and the field is cleared so a later
        // Pay click can open a new one.
        if (popupWindowEnterSum != null) {
            popupWindowEnterSum.dismiss();
            popupWindowEnterSum = null;
        }
        super.onDestroyView();
    }


    private void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // If no installed app handles a VIEW intent for this address, nothing happens, rather than
        // startActivity throwing ActivityNotFoundException.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }


    void showPopupWindowEnterSum() {

        // A popup is already open, so no second one is created.
        if (popupWindowEnterSum != null) {
            LogUtils.log("Ooops showPopupWindowEnterSum=null");
            return;
        }

        try // catch exception
        {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.popup_window_enter_sum, (ViewGroup) getActivity().findViewById(R.id.POPUP_ELEMENT_ENTER_SUM));

            // Focusable is true so the sum field can take keyboard input. The 300×370 starting
            // size is replaced by wrap-content just below.
            popupWindowEnterSum = new PopupWindow(layout, 300, 370, true);
            // This covers dismissal by back press or an outside tap, which don't pass through the
            // buttons. Clearing the field lets the Pay button open the popup again.
            popupWindowEnterSum.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    popupWindowEnterSum = null;
                }
            });

            popupWindowEnterSum.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindowEnterSum.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            popupWindowEnterSum.showAtLocation(layout, Gravity.CENTER, 0, 0);

            // The variable is first bound to the cancel button and then reused for the OK button.
            Button btnOK = (Button) layout.findViewById(R.id.POPUP_BUTTON_ENTER_SUM_CANCEL);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindowEnterSum.dismiss();
                    popupWindowEnterSum = null;
                }
            });

            btnOK = (Button) layout.findViewById(R.id.POPUP_BUTTON_ENTER_SUM_OK);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText sumField = (EditText) layout.findViewById(R.id.POPUP_SUM);
                    Integer sum;
                    try {
                        sum = Integer.valueOf(sumField.getText().toString());
                    } catch (NumberFormatException ex) {
                        // empty or non-numeric input counts as an invalid sum
                        sum = 0;
                    }
                    // For example, "150" passes and 150 is sent. "0" and "-5" fail the check, and
                    // so do "", "abc" and numbers beyond the int range, because they become 0.
                    if (sum <= 0) {
                        Toast.makeText(getContext(), getString(R.string.BankCardSumError), Toast.LENGTH_LONG).show();
                        return;
                    }


                    // The result of the payment comes back later as an EVENT_PAYMENT_* broadcast,
                    // which the receiver shows as a toast.
                    bankCardService.sendRequestPayByCard(driverAccount.accountInnerKey, sum);


                    popupWindowEnterSum.dismiss();
                    popupWindowEnterSum = null;

                }
            });


        } catch (Exception e) {
            // Any exception while building or showing the popup is only logged, and the user sees
            // nothing.
            LogUtils.log(e.getMessage());
            e.printStackTrace();
        }
    }



    /**
     * Returns false for a missing list or a list with no card whose state is exactly "active".
     */
    private Boolean checkActiveCard() {
        if (bankCardList == null) return false;
        for (BankCard card : bankCardList) {
            if ("active".equals(card.getState()))
                return true;
        }
        return false;
    }
    private Integer getFirstActiveCardId() {
        if (bankCardList == null) return 0;
        for (BankCard card : bankCardList) {
            if ("active".equals(card.getState()))
                return card.getId();
        }
        return null;
    }

    /**
     * The stored list feeds checkActiveCard, and the adapter gets the same list to display.
     */
    private void setBankCardList(List<BankCard> bankCardList) {
        this.bankCardList = bankCardList;
        adapter.reloadItems(bankCardList);
    }


    /**
     * Only sends the CARL request. The list itself arrives later as a BANK_CARD_LIST broadcast and
     * is applied through setBankCardList.
     */
    private void reloadBankCardList() {
        if (driverAccount == null) {
            Toast.makeText(getContext(), getString(R.string.AlertNoAccountName), Toast.LENGTH_LONG).show();
            return;
        }
        driverAccount.sendTCPCommand(CommandType.CARL.getCommand());
    }


    /**
     * Sends the CARN request without waiting for a reply; whatever the server sends back is
     * handled by the broadcast receiver.
     */
    private void sendRequestAddCard() {
        if (driverAccount == null) {
            Toast.makeText(getContext(), getString(R.string.AlertNoAccountName), Toast.LENGTH_LONG).show();
            return;
        }
        driverAccount.sendTCPCommand(CommandType.CARN.getCommand());
    }

}
