package eldeno.noorex.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.R;
import eldeno.noorex.dto.BankCard;
import eldeno.noorex.services.BankCardService;
import eldeno.noorex.services.NotifyService;
import eldeno.noorex.services.ServiceLocator;

/**
 * Lists linked bank cards. Only active cards can be unlinked, after a confirmation dialog.
 */
public class BankCardAdapter extends RecyclerView.Adapter<BankCardAdapter.ViewHolder> {

    private BankCardService bankCardService;
    private final AppCompatActivity mParentActivity;
    private List<BankCard> bankCards;
    private Integer driverAccountInnerKey;

    public BankCardAdapter(AppCompatActivity parent, List<BankCard> bankCards, Integer accountInnerKey) {
        // The list is copied, so later edits by the caller do not change rows without a notify.
        this.bankCards = new ArrayList<>(bankCards);
        mParentActivity = parent;
        this.driverAccountInnerKey = accountInnerKey;

        // The cast assumes the locator holds a BankCardService registered under this class.
        bankCardService = (BankCardService) ServiceLocator.getInstance().getInstanceByClass(BankCardService.class);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bank_card_list_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BankCard card = bankCards.get(position);

        holder.cardMask.setText(card.getCardMask());
        holder.cardState.setText(card.getState());

        holder.itemView.setTag(card);

        // Only the exact lowercase "active" state shows the button; a null state hides it.
        // INVISIBLE keeps its space, so rows stay aligned.
        if ("active".equals(card.getState())) {
            holder.buttonBankCardUnlink.setVisibility(View.VISIBLE);
        } else {
            holder.buttonBankCardUnlink.setVisibility(View.INVISIBLE);
        }

        // This is set on every bind because holders are recycled, and the click handler reads the
        // card from this tag.
        holder.buttonBankCardUnlink.setTag(card);
    }

    @Override
    public int getItemCount() {
        return bankCards.size();
    }

    public void reloadItems(final List<BankCard> list) {
        final List<BankCard> newCards = new ArrayList<>(list);
        // The swap and notify are posted to the UI thread, because reloads may come from other threads.
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bankCards = newCards;
                notifyDataSetChanged();
            }
        });
    }

    private void showRemoveCardConfirmDialog(final Integer bankCardId) {
        new AlertDialog.Builder(mParentActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(mParentActivity.getString(R.string.Warning))
                .setMessage(mParentActivity.getString(R.string.BankCardUnlinkAlert))
                .setPositiveButton(NotifyService.thisActivity.getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without an account key no request is sent, but the dialog is still
                        // dismissed.
                        if (driverAccountInnerKey != null) {
                            bankCardService.sendRequestDeleteCard(driverAccountInnerKey, bankCardId);
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(NotifyService.thisActivity.getResources().getText(R.string.No).toString(), null)
                .create()
                .show();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView cardMask;
        final TextView cardState;
        final CardView cardMessageItem;
        final Button buttonBankCardUnlink;

        ViewHolder(View view) {
            super(view);
            cardMask = (TextView) view.findViewById(R.id.BANK_CARD_NUMBER);
            cardState = (TextView) view.findViewById(R.id.BANK_CARD_STATE);
            cardMessageItem = (CardView) view.findViewById(R.id.BankCardItem);
            buttonBankCardUnlink = (Button) view.findViewById(R.id.ButtonBankCardUnlink);

            // The listener is set once per holder and looks up the card at click time, so it acts
            // on whichever card is currently bound.
            buttonBankCardUnlink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BankCard delCard = (BankCard) v.getTag();

                    showRemoveCardConfirmDialog(delCard.getId());
                }
            });
        }
    }

}
