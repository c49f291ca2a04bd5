package eldeno.noorex.adapters;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.R;
import eldeno.noorex.activities.AdsItemActivity;
import eldeno.noorex.fragments.AdsDetailFragment;
import eldeno.noorex.models.Ads;
import eldeno.noorex.services.AccountsManager;

/**
 * Lists ads. A tap shows the detail in the side container when two-pane, otherwise it opens a
 * separate screen.
 */
public class AdsAdapter extends RecyclerView.Adapter<AdsAdapter.ViewHolder> {

    private final AppCompatActivity mParentActivity;

    private final boolean mTwoPane;

    private List<Ads> adsList;

    public AdsAdapter(AppCompatActivity parent, List<Ads> newsList, boolean twoPane) {
        // The list is copied, so later edits to the caller's list do not change rows behind the
        // adapter's back.
        adsList = new ArrayList<>(newsList);
        mParentActivity = parent;
        mTwoPane = twoPane;
    }

    public void reloadNewsItems(final List<Ads> newsList) {
        final List<Ads> copied = new ArrayList<>(newsList);
        // notifyDataSetChanged must run on the UI thread, so it is posted there. The list
        // reference is swapped in the same posted step.
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adsList = copied;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ads_list_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Ads ads = adsList.get(position);

        holder.message.setText(ads.getTitle());

        // Every ad's account key must resolve to an account, because AccountName is read without a
        // null check.
        DriverAccount acc = AccountsManager.getAccountByKey(ads.getAccount());
        holder.adsAccname.setText(acc.AccountName);

        // The tag carries the bound item to the single shared click listener and is rewritten on
        // each bind, so recycled rows open the right ad.
        holder.itemView.setTag(ads);
        holder.itemView.setOnClickListener(mOnClickListener);
    }

    @Override
    public int getItemCount() {
        return adsList.size();
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Ads item = (Ads) view.getTag();

            if (mTwoPane) {
                Bundle arguments = new Bundle();
                // Both paths pass the item under "ads_item", and the detail screen must read the
                // same key.
                arguments.putSerializable("ads_item", item);
                AdsDetailFragment fragment = new AdsDetailFragment();
                fragment.setArguments(arguments);

                // replace keeps only one detail fragment in the container at a time.
                mParentActivity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.ads_detail_container, fragment)
                        .commit();
            } else {
                driverMessageShowDetail(item);
            }
        }
    };

    private void driverMessageShowDetail(Ads item) {
        Intent intent = new Intent(mParentActivity, AdsItemActivity.class);
        intent.putExtra("ads_item", item);

        mParentActivity.startActivity(intent);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView message;
        final TextView adsAccname;
        final CardView cardMessageItem;

        ViewHolder(View view) {
            super(view);
            message = (TextView) view.findViewById(R.id.ADS_BODY);
            adsAccname = (TextView) view.findViewById(R.id.ADS_ACCNAME);
            cardMessageItem = (CardView) view.findViewById(R.id.cardMessageItem);
        }
    }

}
