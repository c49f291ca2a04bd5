/*
 * Shows the message list and the message actions for the current session. onCreateView inflates
 * the layout, wires the clear, new message, radio-to-operator and alert buttons, and binds the
 * list to an adapter that survives view recreation. onResume sets thisFragment and onPause clears
 * it. ReloadData, RefreshElementData and RefreshAdapters do nothing while it is null, so other
 * code may call them at any time. ViewMessages refills the adapter and rebuilds Caption from the
 * item count.
 */
package eldeno.noorex;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

// Страничка с сообщениями
public class TFragmentMessages extends TFragmentPage {

    /**
     * Name passed to RefreshElementData that makes the alert button re-read isAttackEnabled.
     */
    static public final String FIELD_TYPE_AUTH = "AUTH";

    private Button ButtonMessagesNew = null;
    private Button ButtonMessagesClear = null;
    private Button ButtonMessagesAlert = null;
    private Button ButtonMessageNewRadio = null;

    /**
     * Created only when still null in onCreateView, so the same adapter is reused when the view is
     * rebuilt.
     */
    private AdapterMessagesClass AdapterMessages = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frame_messages, container, false);

        ListView MessagesListView;

        ButtonMessagesClear = (Button) rootView.findViewById(R.id.ButtonMessagesClear);
        ButtonMessagesClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ViewMessages runs before TabsUpdate, so the Caption it rebuilds already holds
                // the new count when TabsUpdate is called.
                EldeNoSettings.MessagesClear();
                ViewMessages();
                TabsUpdate();
            }
        });

        ButtonMessagesNew = (Button) rootView.findViewById(R.id.ButtonMessagesNew);

        ButtonMessagesNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle mBundleId = new Bundle();
                // The new-message screen gets the account of the active order, so it receives -1
                // when no order is active.
                mBundleId.putInt("AccId", EldeNoSettings.CurrentAccountZakaz);
                Intent i = new Intent(getActivity(), AOTAXIMessageActivity.class);
                i.putExtras(mBundleId);
                startActivity(i);
            }
        });


        ButtonMessageNewRadio = (Button) rootView.findViewById(R.id.ButtonMessageNewRadio);

        ButtonMessageNewRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EldeNoSettings.CreateRadioMessage(getActivity(), -1 /* Acc */, 2 /* operator*/, 0,0,
                        getResources().getText(R.string.ToOperator).toString());
            }
        });

        ButtonMessagesAlert = (Button) rootView.findViewById(R.id.ButtonMessagesAlert);
        ButtonMessagesAlert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EldeNoSettings.SendSOS(getActivity());
            }
        });

        // Opaque light red used as a MULTIPLY filter: the red channel is kept and green and blue
        // are scaled by 0x80/0xFF, about one half.
        int CurrentColor = 0xFFFF8080;
        ButtonMessagesAlert.getBackground().setColorFilter(CurrentColor, PorterDuff.Mode.MULTIPLY);

        if (AdapterMessages==null) {
            AdapterMessages = new AdapterMessagesClass(getActivity(), R.layout.simple_msg_list_item);
        }
        MessagesListView = (ListView) rootView.findViewById(R.id.MessagesListView);
        MessagesListView.setAdapter(AdapterMessages);

        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();
        EldeNoSettings.PrintDebug("====>onResume TFragmentMessages");
        // Must be set before ReloadData, which returns at once while thisFragment is null.
        thisFragment = this;
        ReloadData();

    }


    @Override
    public void onPause() {
        super.onPause();
        EldeNoSettings.PrintDebug("====>onPause TFragmentMessages");
        // Cleared so that refresh calls arriving while the page is paused are ignored.
        thisFragment = null;
    }

    public void ReloadData() {
        if (thisFragment != null) {
            ViewMessages();
            // The radio button is shown only while isRadioMessageToOperatorCheck returns true.
            if (!EldeNoSettings.isRadioMessageToOperatorCheck()) {
                ButtonMessageNewRadio.setVisibility(View.GONE);
            } else {
                ButtonMessageNewRadio.setVisibility(View.VISIBLE);
            }
        }
    }

    public void RefreshElementData(String ElementInnerName) {
        if (thisFragment == null) return;

        // Any other element name is ignored.
        if (ElementInnerName.equals(FIELD_TYPE_AUTH)) {
            ButtonMessagesAlert.setEnabled(EldeNoSettings.isAttackEnabled());
        }
    }


    // ============================ Страницы ==================================

    private void ViewMessages() {
        // Отображение странички с сообщениями

        if (AdapterMessages!=null) {
            AdapterMessages.FillAdapter();
            AdapterMessages.notifyDataSetChanged();
            // For example, with 3 items the caption is the Messages string followed by " (3)".
            Caption = getResources().getText(R.string.Messages).toString() + " (" + Integer.toString(AdapterMessages.getCount()) +
                    ")";

            ButtonMessagesAlert.setEnabled(EldeNoSettings.isAttackEnabled());
        }
    }


    public void RefreshAdapters() {
        if (thisFragment!=null) {
            // Only notifies the list; unlike ViewMessages, it does not call FillAdapter.
            AdapterMessages.notifyDataSetChanged();
        }
    }

}
