/*
 * Shows a snapshot of the messages from every enabled, non-local account. The snapshot is rebuilt
 * only when FillAdapter is called. getView works on those separate objects while the accounts' own
 * lists may keep changing. Rows differ by message type and direction. The answer button either
 * sends the "JTGO" command or opens the message screen or the radio playback screen, carrying the
 * account key in "AccId".
 */
package eldeno.noorex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AdapterMessagesClass extends ArrayAdapter<TDriverMessage> {
    /**
     * This private snapshot is the adapter's only data; it stays empty until FillAdapter runs.
     */
    private List<TDriverMessage> DrvMessagesListObject=null;
    private TextView SMO_AccountNameStr;
    private TextView SMO_DateStr;
    private Button SMO_ButAnswer=null;
    private ImageView Icon;
    private TextView SMO_Msg;
    private Context ctx;



    public AdapterMessagesClass(Context ctx_, int textViewResourceId) {
        super(ctx_, textViewResourceId );
        this.ctx=ctx_;
        DrvMessagesListObject=new ArrayList<TDriverMessage>();
    }

    @Override
    public int getCount(){
        return DrvMessagesListObject.size();
    }

    @Override
    public TDriverMessage getItem(int index) {
        return DrvMessagesListObject.get(index);
    }

    public void FillAdapter(){
        // Clearing first means repeated calls replace the snapshot instead of appending
        // duplicates.
        DrvMessagesListObject.clear();


        TDriverMessage obj;

        // Accounts are read from last to first, and each account's messages from last to first.
        // For example, accounts [A, B] with A:[a1, a2] and B:[b1] yield b1, a2, a1.
        for (int i=EldeNoSettings.Accounts.size()-1;i>=0;i--){
            if (EldeNoSettings.Accounts.get(i).isEnabled==true && EldeNoSettings.Accounts.get(i).isLocal==false){
                // The account's message list is locked while it is read, so code that synchronizes
                // on the same list cannot change it mid-copy.
                synchronized(EldeNoSettings.Accounts.get(i).DrvMessagesListObject) {
                    for (int j=EldeNoSettings.Accounts.get(i).DrvMessagesListObject.size()-1;j>=0;j--){

                        // A new TDriverMessage is built from each entry rather than storing the
                        // account's entry itself.
                        obj = new TDriverMessage(EldeNoSettings.Accounts.get(i).DrvMessagesListObject.get(j));
                        DrvMessagesListObject.add(obj);
                    }
                }
            }
        }

    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.simple_msg_list_item, parent, false);
        }



        TDriverMessage Msg=getItem(position);
        DriverAccount Acc;

        if (Msg!=null){
            try{
                // If GetAccountByKey throws IndexOutOfBoundsException, a freshly inflated blank
                // row is returned instead of the recycled one.
                Acc=EldeNoSettings.GetAccountByKey(Msg.Account);
            }catch (IndexOutOfBoundsException e) {
                return LayoutInflater.from(getContext()).inflate(R.layout.simple_msg_list_item, parent, false);
            }


            this.SMO_Msg = (TextView) row.findViewById(R.id.RGM_NICKNAME);


            if (Msg.MsgType==0){
                this.SMO_Msg.setText(Msg.Msg);
            }

            if (Msg.MsgType==1){
                // A FromDriverKey of 0 marks a radio message from the operator; otherwise the
                // sender's call sign is shown.
                if (Msg.FromDriverKey!=0) {
                    this.SMO_Msg.setText(ctx.getResources().getText(R.string.RadioMessageFromDriver).toString()+": "+Integer.toString(Msg.FromCallSign));
                }else{
                    this.SMO_Msg.setText(ctx.getResources().getText(R.string.RadioMessageFromOperator).toString());
                }
            }

            // Manual messages are gold, but only while the main activity exists; all others are
            // white.
            if (Msg.isManual ==true && EldeNoSettings.isMainActivityExists()==true){
                this.SMO_Msg.setTextColor(ctx.getResources().getColor(R.color.gold));
            }else{
                this.SMO_Msg.setTextColor(ctx.getResources().getColor(R.color.white));
            }


            this.SMO_AccountNameStr =(TextView) row.findViewById(R.id.SMO_AccountNameStr);
            this.SMO_AccountNameStr.setText(Acc.AccountName);
            this.SMO_DateStr=(TextView) row.findViewById(R.id.SMO_DateStr);
            this.SMO_DateStr.setText(Msg.Date);
            this.SMO_ButAnswer = (Button) row.findViewById(R.id.SMO_ButAnswer);


            // The tag holds the position so the click handler can fetch the message again from the
            // snapshot.
            this.SMO_ButAnswer.setTag(position);


            this.Icon = (ImageView) row.findViewById(R.id.SMO_icon);


            // Outgoing messages (InOut true) get the outgoing icon and never an answer button.
            if (Msg.InOut==true){
                this.Icon.setImageResource(R.drawable.msg_out);
                this.SMO_ButAnswer.setVisibility(View.GONE);
            }else{


                if (Msg.MsgType==0){
                    this.Icon.setImageResource(R.drawable.msg_in);
                    // ETextMessageType 3 labels the button as rates, and a click then sends "JTGO"
                    // instead of opening an activity.
                    if (Msg.ETextMessageType==3){
                        this.SMO_ButAnswer.setText(ctx.getResources().getText(R.string.Rates).toString());
                    }else{
                        this.SMO_ButAnswer.setText(ctx.getResources().getText(R.string.Answer).toString());
                    }
                }


                if (Msg.MsgType==1){
                    this.SMO_ButAnswer.setText(ctx.getResources().getText(R.string.Open).toString());
                    // Radio messages with isListen set get the orange record icon.
                    if (Msg.isListen){
                        this.Icon.setImageResource(R.drawable.rec_button_orange);
                    }else{
                        this.Icon.setImageResource(R.drawable.rec_button);
                    }
                }


                // The button appears only when the account has JSendMsg and the message's
                // ETextMessageType is not 1.
                if (Acc.JSendMsg==true && Msg.ETextMessageType!=1) {
                    this.SMO_ButAnswer.setVisibility(View.VISIBLE);

                    this.SMO_ButAnswer.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            final int myButtonID = (int) v.getTag();
                            final TDriverMessage Msg = getItem(myButtonID);
                            if (Msg == null){
                                return;
                            }

                            DriverAccount Acc;

                            Intent i = null;
                            Bundle mBundleId = new Bundle();
                            mBundleId.putInt("AccId", Msg.Account);


                            if (Msg.MsgType==0){
                                if (Msg.ETextMessageType==3){
                                    try{
                                        Acc=EldeNoSettings.GetAccountByKey(Msg.Account);
                                    }catch (IndexOutOfBoundsException e) {
                                        return;
                                    }
                                    Acc.SendTCPCommand("JTGO");
                                    return;
                                }else{
                                    i = new Intent(ctx, AOTAXIMessageActivity.class);
                                }
                            }


                            if (Msg.MsgType==1){
                                mBundleId.putInt("KEY",Msg.UniKey);
                                // DIRECTION is 1 for a radio message from a driver and 3 when
                                // FromDriverKey is 0.
                                int DIRECTION=1;
                                if (Msg.FromDriverKey==0)DIRECTION=3;
                                mBundleId.putInt("DIRECTION",DIRECTION);
                                mBundleId.putInt("DRIVER",Msg.FromDriverKey);
                                mBundleId.putInt("CALLSIGN",Msg.FromCallSign);

                                i = new Intent(ctx, AOTAXI_RadioMsgPlayActivity.class);
                            }



                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is not an
                            // Activity context.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.putExtras(mBundleId);

                            ctx.startActivity(i);
                        }
                    });
                }else{
                    this.SMO_ButAnswer.setVisibility(View.GONE);
                }
            }
        }
        return row;
    }
}
