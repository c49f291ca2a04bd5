/*
 * Page for an account's zone boxes, built on AbstractZoneRectViewFragment. init resolves the
 * account by key. onCreateView inflates the layout and calls InitInterfaceVariables once rootView
 * is set. onResume marks the page active before scheduling CreatePunto.
 */
package eldeno.noorex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class FragmentZoneBoxes extends AbstractZoneRectViewFragment {


        public void init(int key) {
                driverAccount = AccountsManager.getAccountByKey(key);
                LogUtils.log("init FragmentZoneBoxes account="+ (driverAccount == null ? "null" : driverAccount.AccountName));
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                rootView = inflater.inflate(R.layout.frame_zone_boxes, container, false);

                InitInterfaceVariables();

                return rootView;
        }


        public void onResume() {
                super.onResume();
                LogUtils.log("onResume FragmentZoneBoxes");
                thisFragment = this;

                // Posted to DD_IMAGE_BUTTONS instead of called directly, so CreatePunto runs on a
                // later UI-thread turn after the current resume work has finished.
                DD_IMAGE_BUTTONS.post(new Runnable()
                {
                        public void run()
                        {
                                CreatePunto();
                        }
                });
        }

        public void onPause() {
                super.onPause();
                LogUtils.log("onPause FragmentZoneBoxes");
                thisFragment = null;
        }

}
