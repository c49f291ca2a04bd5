/*
 * Shows the text of one ad as HTML with tappable links. onCreate takes the Ads object from the
 * arguments under MESSAGE_ITEM and, when the host layout has a collapsing toolbar, titles it with
 * the ad's account name. onCreateView then renders that text. A LinkMovementMethod subclass keeps
 * an exception from a link tap from propagating and shows a toast instead.
 */
package eldeno.noorex.fragments;

import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.R;
import eldeno.noorex.models.Ads;
import eldeno.noorex.services.AccountsManager;

public class AdsDetailFragment extends Fragment {
    /**
     * Argument key under which the host passes the Serializable Ads object.
     */
    public static final String MESSAGE_ITEM = "ads_item";
    private Ads ads;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey(MESSAGE_ITEM)) {
            ads = (Ads) getArguments().getSerializable(MESSAGE_ITEM);
            CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) getActivity().findViewById(R.id.ads_toolbar_layout);
            // The toolbar exists only in some host layouts, so the title is set only when it is
            // found.
            if (appBarLayout != null) {
                DriverAccount currentDriver = AccountsManager.getAccountByKey(ads.getAccount());
                appBarLayout.setTitle(getString(R.string.Ads) + " " + currentDriver.AccountName);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ads_item_detail, container, false);
        TextView textView = (TextView) rootView.findViewById(R.id.ads_item_detail);
        textView.setText(ads.getText());

        // Replaces the plain text set just above with parsed HTML.
        textView.setText(Html.fromHtml(ads.getText()));


        AppCompatActivity act = (AppCompatActivity) getActivity();
        MovementCheck move = new MovementCheck();
        textView.setMovementMethod(move);
        textView.setLinksClickable(true);
        textView.setAutoLinkMask(Linkify.ALL);

        return rootView;
    }

    private class MovementCheck extends LinkMovementMethod {

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // Any exception while handling a link tap is caught and shown as a toast, and the
            // touch is still reported as handled.
            try {
                return super.onTouchEvent(widget, buffer, event);
            } catch (Exception ignored) {
                Toast.makeText(getActivity(), "Could not load link", Toast.LENGTH_LONG).show();
            }
            return true;
        }

    }
}
