/*
 * Compares the current location in LocalSettings with the order's pickup address and reports the
 * outcome to the server through the order's sendTCPCommand. Depending on the distance and the
 * address flags, it either asks the driver in a dialog before sending, sends a checked
 * confirmation at once, or only logs that nothing was checked.
 */
package eldeno.noorex.services;

import android.app.AlertDialog;
import android.content.DialogInterface;

import eldeno.noorex.AndroidApplication;
import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.models.Address;
import eldeno.noorex.utils.FlavorUtils;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

public class OrderServiceImpl implements OrderService {
    public OrderServiceImpl() {

    }

    @Override
    public void confirmAddressCoordinates(Boolean checkEmptyHouse, final DriverAccount orderData, int GPSValidateDiff) {
        // With no current location there is nothing to compare, so no command is sent and nothing
        // is logged.
        if (LocalSettings.LocationCur == null) return;

        final AndroidApplication application = AndroidApplication.getInstance();
        final Address ZakazGPSTestFrom;

        // OrderData
        {
            ZakazGPSTestFrom = orderData.addressFrom;
        }
        final Integer UniKey = orderData.ZakazUniKey;
        // The coordinates are captured in finals, so the dialog's click handler sends the position
        // from when the check ran, even if LocationCur changes before the tap.
        final double toLat = LocalSettings.LocationCur.getLatitude();
        final double toLon = LocalSettings.LocationCur.getLongitude();

        double Dist = LocalSettings.gps2m(ZakazGPSTestFrom.latitude, ZakazGPSTestFrom.lontitude, LocalSettings.LocationCur.getLatitude(), LocalSettings.LocationCur.getLongitude());
        // The driver is asked in two cases. The first is when the pickup has no coordinates (0,0)
        // but does have a house and checkEmptyHouse is set. The second is when validation is
        // needed and the driver is at least GPSValidateDiff away: with a threshold of 100, a Dist
        // of 150 lands here, and so does a Dist of exactly 100, since this branch is tested first.
        if (
            (ZakazGPSTestFrom.latitude == 0.0 && ZakazGPSTestFrom.lontitude == 0.0 &&
                ZakazGPSTestFrom.house.length() > 0 && checkEmptyHouse ) ||
            (ZakazGPSTestFrom.isNeedValidate && GPSValidateDiff > 0 && GPSValidateDiff <= Dist)
            ) {

            // Without a foreground activity there is nowhere to show the dialog, so nothing is
            // sent.
            if (LocalSettings.currentOnTopActivity != null) {
                AlertDialog ad = new AlertDialog.Builder(LocalSettings.currentOnTopActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(application.getText(R.string.AlertShowOrderGetGPSAddressFrom1).toString())
                        .setMessage(application.getText(R.string.AlertShowOrderGetGPSAddressFrom2).toString() + " " +
                                ZakazGPSTestFrom.street + " " + ZakazGPSTestFrom.house + "?")
                        .setPositiveButton(application.getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the Yes button sends; No closes the dialog without a
                                // command.
                                orderData.sendTCPCommand(
                                        "GPSO OK=\"" + Integer.toString(UniKey) +
                                                "\" lat=\"" + TypeUtils.coordToStr(toLat) +
                                                "\" lon=\"" + TypeUtils.coordToStr(toLon) + "\"");
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(application.getText(R.string.No).toString(), null)
                        .create();
                ad.show();
            }

        } else if (
            ZakazGPSTestFrom.isNeedValidate &&
            GPSValidateDiff > 0 && GPSValidateDiff >= Dist
            ) {

            // Within the threshold the position is confirmed without asking: a threshold of 100
            // and a Dist of 40 sends CHECKED=1. A threshold of 0 or less skips both validation
            // checks and ends in the CHECKED=0 log.
            orderData.sendTCPCommand(
                    "GPSO CHECKED=\"1\" OK=\"" + Integer.toString(UniKey) +
                            "\" lat=\"" + TypeUtils.coordToStr(toLat) +
                            "\" lon=\"" + TypeUtils.coordToStr(toLon) + "\"");

            LogUtils.log("GPSO CHECKED=1");
            // The debug message with coordinates, threshold, house and distance appears only when
            // FlavorUtils.isFakeLocationAvailable() is true.
            if (FlavorUtils.isFakeLocationAvailable()) {
                String
                        Msg = "FROM: Lat="
                        + TypeUtils.coordToStr(toLat) + " Lon=" + TypeUtils.coordToStr(toLon) +
                        " GPSValidateDiff=" + Integer.toString(GPSValidateDiff) +
                        " HouseFrom=" + ZakazGPSTestFrom.house +
                        " Dist=" + TypeUtils.coordToStr(Dist);

                LocalSettings.showMessage(Msg, LocalSettings.currentOnTopActivity);
            }
        } else {
            LogUtils.log("GPSO CHECKED=0");
        }
    }


}
