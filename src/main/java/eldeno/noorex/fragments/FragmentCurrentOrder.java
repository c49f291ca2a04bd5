/*
 * Runs the driver's screen for the current order: two columns of labelled values built from the
 * account's screen patterns, a draggable price block, and buttons that change the order state,
 * start or stop the taximeter and finish local orders. onResume calls reloadData, which picks
 * pattern elements for the device density and orientation. AddDataElement fills each element
 * through SetDataElement, filters it with CheckVisibleElement and adds it to one of two adapters,
 * then RefreshAdapters and UpdateFragmentInterface redraw. RefreshElementData recomputes rows
 * already shown. Handlers find the order through LocalSettings.CurrentAccountZakaz, where -1 means
 * none, and the refresh methods act only while thisFragment is set.
 */
package eldeno.noorex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.activities.EnterOrderPriceActivity;
import eldeno.noorex.activities.OtherServicesListActivity;
import eldeno.noorex.activities.TaximeterLogActivity;
import eldeno.noorex.entities.MobileScreenPatternsList;
import eldeno.noorex.entities.MobileScreenPatternsList.TMobileScreenPattern;
import eldeno.noorex.entities.MobileScreenPatternsList.TMobileScreenPatternElement;
import eldeno.noorex.entities.MobileScreenPatternsList.TMobileScreenPatternsItemsCondition;
import eldeno.noorex.entities.OrderStateList;
import eldeno.noorex.entities.OrderStateList.OrderStateNext;
import eldeno.noorex.models.GpxCalcType;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.LocalMessageService;
import eldeno.noorex.services.MessageServiceAction;
import eldeno.noorex.services.OrderService;
import eldeno.noorex.services.OrderServiceImpl;
import eldeno.noorex.utils.LogUtils;

/**
 * Implements View.OnTouchListener for the price block, which onCreateView registers with this
 * fragment. The view fields below are filled once in onCreateView and then read by the refresh and
 * click paths.
 */
public class FragmentCurrentOrder  extends FragmentPage  implements View.OnTouchListener
{
    //********************************************************************************************************************
    private ListView current_order_list1 =null;
    /**
     * Second column of rows. RefreshAdapters hides it when its adapter holds no rows, so it only
     * appears when some pattern element has a POS_COLUMN other than 1.
     */
    private ListView current_order_list2 =null;
    /**
     * Shows the current state name for server orders and opens the next-state popup.
     * UpdateFragmentInterface disables it when there is no order and hides it for local orders.
     */
    private Button current_order_MainButtonZakazPlace =null;
    /**
     * Finish button for local orders. UpdateFragmentInterface shows it when the account is local
     * and hides it otherwise.
     */
    private Button current_order_MainButtonLocalOrderClose =null;
    /**
     * Toggles the taximeter. Its text, color and enabled flag follow isTaximeterProcess and the
     * account's start and stop flags, as set in UpdateFragmentInterface.
     */
    private Button current_order_MainButtonTaximeter =null;
    /**
     * Price block that the driver can drag around current_order_info_view. Its last position is
     * kept in LocalSettings so onResume can put it back. UpdateFragmentInterface shows or hides it
     * according to the order state.
     */
    private LinearLayout MainLayoutPrice =null;
    /**
     * Parent whose width and height bound the drag of the price block, both while moving it and
     * when restoring the saved position.
     */
    private RelativeLayout current_order_info_view=null;
    /**
     * Large price text. It is written by UpdateFragmentInterface and also by the taximeter
     * branches of SetDataElement each time they recompute a row.
     */
    private TextView current_order_price_str =null;
    private TextView current_order_full_trace_label =null;
    /**
     * Bank card block, shown only for server orders that have a non-empty BankCardRRN.
     */
    private LinearLayout current_order_bank_card_layout =null;
    private TextView current_order_bank_card_info =null;

    /**
     * adapter1 takes pattern elements with POS_COLUMN 1 and adapter2 takes every other element.
     * reloadData clears and refills both lists, and RefreshElementData updates their rows in
     * place.
     */
    private AdapterListOrderInfo adapter1=null;
    private AdapterListOrderInfo adapter2=null;

    /**
     * Used after a non-final state change to confirm the pickup address coordinates.
     */
    private OrderService orderService = new OrderServiceImpl();

    //********************************************************************************************************************
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates the layout and wires the click handlers. None of the handlers keeps an account;
        // each reads LocalSettings.CurrentAccountZakaz at click time, so it acts on whatever order
        // is current at that moment.
        LogUtils.log("onCreateView FragmentCurrentOrder");

        rootView = inflater.inflate(R.layout.frame_current_order, container, false);
        //*****************************
        current_order_list1 = (ListView)rootView.findViewById(R.id.current_order_list1);
        // Row clicks pass only the element's inner name, so OnClickListView reacts to the field
        // type rather than to the row position.
        adapter1=new AdapterListOrderInfo(getActivity().getApplicationContext(),R.layout.simple_current_order_list_item);
        current_order_list1.setAdapter(adapter1);
        current_order_list1.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id)
            {
                // getItem indexes ELEMENTS directly, so the clicked position is the row's index in
                // the current list.
                TMSPElement c=adapter1.getItem(position);
                OnClickListView(c.FIELD_INNER_NAME);
            }
        });
        //*****************************
        current_order_list2 = (ListView)rootView.findViewById(R.id.current_order_list2);
        adapter2=new AdapterListOrderInfo(getActivity().getApplicationContext(),R.layout.simple_current_order_list_item);
        current_order_list2.setAdapter(adapter2);
        current_order_list2.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id)
            {
                TMSPElement c=adapter2.getItem(position);
                OnClickListView(c.FIELD_INNER_NAME);
            }
        });
        //*****************************
        current_order_MainButtonZakazPlace =(Button)rootView.findViewById(R.id.current_order_MainButtonZakazPlace);
        // A click with no current order does nothing here. SelectOrderState repeats the check and
        // would show a toast.
        current_order_MainButtonZakazPlace.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (LocalSettings.CurrentAccountZakaz==-1) return;
                //**************************************************
                SelectOrderState();
            }
        });
        //*****************************
        current_order_MainButtonLocalOrderClose=(Button)rootView.findViewById(R.id.current_order_MainButtonLocalOrderClose);
        // Finishes a local order on the device without going through the state popup.
        current_order_MainButtonLocalOrderClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (LocalSettings.CurrentAccountZakaz==-1) return;
                // The lookup gives null when the key no longer matches an account, and the click
                // then does nothing.
                DriverAccount Acc=AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
                if (Acc==null) return;
                //*******************************************************
                // The order key is kept: stopTaximeter, the final price and the taximeter log find the segments by it.
                Acc.ZakazState=100;
                // Clearing the pointer makes the other buttons and the next reloadData treat the
                // screen as having no order. The Acc reference held here still lets the remaining
                // steps work on the finished order.
                LocalSettings.CurrentAccountZakaz=-1;
                //********************************************************
                if (Acc.isTaximeterProcess)
                {
                    // A running taximeter is stopped first, then GetFinalPrice(false) is stored as
                    // the order price. The taximeter button below passes true instead.
                    Acc.stopTaximeter();
                    Acc.Price=(float)Acc.GetFinalPrice(false);
                }
                // Called after state 100 and the final price have been set on the account.
                Acc.SetLocalPrevOrder();
                //*****************************************************************************************************************************************************************************
                Bundle bundle = new Bundle();bundle.putInt("AccId", Acc.accountInnerKey);Intent intent;
                // Opens the taximeter log for this account, identified by accountInnerKey in the
                // AccId extra.
                intent = new Intent(getActivity(), TaximeterLogActivity.class);intent.putExtras(bundle);startActivity(intent);
                // Passes the local Acc, so the buttons keep the local-order layout until the next
                // reloadData finds no current order and resets them.
                UpdateFragmentInterface(Acc);
            }
        });
        //*****************************
        current_order_MainButtonTaximeter=(Button)rootView.findViewById(R.id.current_order_MainButtonTaximeter);
        // Starts or stops the taximeter for the current order, then broadcasts that the order
        // state changed.
        current_order_MainButtonTaximeter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (LocalSettings.CurrentAccountZakaz==-1) return;
                DriverAccount Acc=AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
                if (Acc==null) return;
                //*******************************************************
                if (Acc.isTaximeterProcess)
                {
                    // Stopping stores GetFinalPrice(true) as the price. The local finish button
                    // uses false instead.
                    Acc.stopTaximeter();
                    Acc.Price=(float)Acc.GetFinalPrice(true);
                }
                else
                {
                    // Accounts with included kilometres start in KM_LANDING; others start in the
                    // calc type returned by getGPXCalcTypeKm. A local order also moves to state 8
                    // on start. TimerStartTaxiGo is set only while it is still 0, so the
                    // TIME_FROM_TAXI_GO row counts from the first start across later stops and
                    // restarts.
                    if (Acc.KmIncluded>0)
                        Acc.startTaximeter(GpxCalcType.KM_LANDING);
                    else
                        Acc.startTaximeter(Acc.getGPXCalcTypeKm().gpxCalcType);
                    //*****************************************************************
                    if (Acc.isLocal) Acc.ZakazState=8;
                    //*****************************************************************
                    if (Acc.TimerStartTaxiGo==0) Acc.TimerStartTaxiGo= System.nanoTime();
                }
                //*****************************************************************
                UpdateFragmentInterface(Acc);

                // Sends the UpdateZakazState flag on the ACTIVITY action through
                // LocalMessageService, so receivers learn that the order state changed.
                Intent intent=new Intent(MessageServiceAction.ACTIVITY.name());intent.putExtra("UpdateZakazState", true); LocalMessageService.sendBroadCast(intent);
            }
        });
        //*****************************
        MainLayoutPrice=(LinearLayout)rootView.findViewById(R.id.MainLayoutPrice);
        // The fragment itself handles the drag; see onTouch.
        MainLayoutPrice.setOnTouchListener(this);
        //*****************************
        current_order_price_str=(TextView)rootView.findViewById(R.id.current_order_price_str);
        current_order_full_trace_label=(TextView)rootView.findViewById(R.id.current_order_full_trace_label);

        current_order_bank_card_layout=(LinearLayout)rootView.findViewById(R.id.current_order_bank_card_layout);
        current_order_bank_card_info=(TextView)rootView.findViewById(R.id.current_order_bank_card_info);

        current_order_info_view =(RelativeLayout)rootView.findViewById(R.id.current_order_info_view);


        return rootView;
    }
    /**
     * Offset from the finger's raw screen position to the view's position. It is captured on
     * ACTION_DOWN and reused for each ACTION_MOVE.
     */
    private float dY,dX=0;
    /**
     * Drags the price block, keeping it entirely inside current_order_info_view and storing each
     * accepted position in LocalSettings. A move that would push any edge outside the parent is
     * ignored rather than clamped, so the block stays at the last accepted spot.
     */
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // Below API 14 the touch is not consumed and the block stays where it is.
        if (Build.VERSION.SDK_INT<14) return false;
        //**************************************
        switch (motionEvent.getAction())
        {
            //****************************
            case MotionEvent.ACTION_DOWN:
                // Example: with the view at x 100 and the finger at raw x 150, dX is -50. A move
                // to raw x 230 then places the view at 180, so the grab point stays under the
                // finger.
                dX=view.getX()-motionEvent.getRawX();
                dY=view.getY()-motionEvent.getRawY();
                // The background changes while the block is held and is reset on ACTION_UP.
                view.setBackgroundColor(Color.parseColor("#70A00000"));
                break;
            //****************************
            case MotionEvent.ACTION_MOVE:
                // Check if we don't leave the parent view
                if (motionEvent.getRawX()+dX<0||
                    motionEvent.getRawY()+dY<0)
                        break;
                //************************
                int parentHeight=current_order_info_view.getHeight();
                // The right and bottom edges are checked with the view's own size added, so the
                // whole block must fit inside the parent.
                int parentWidth=current_order_info_view.getWidth();
                //************************
                if ((motionEvent.getRawX()+dX+view.getWidth() > parentWidth)||
                        (motionEvent.getRawY()+dY+view.getHeight() > parentHeight))
                    break;
                //************************************
                LocalSettings.current_order_price_layout_x=motionEvent.getRawX() + dX;
                // onResume restores these saved coordinates. A saved pair of (0,0) is treated
                // there as never moved, and nothing is restored.
                LocalSettings.current_order_price_layout_y=motionEvent.getRawY() + dY;

                // A duration of zero moves the view at once instead of animating it.
                view.animate().x(LocalSettings.current_order_price_layout_x).y(LocalSettings.current_order_price_layout_y).setDuration(0).start();
                break;
            //****************************
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.parseColor("#70000000"));
                break;
            //****************************
            default:
                // Other actions, such as ACTION_CANCEL, are not consumed.
                return false;
        }
        //**************************************
        return true;
    }
    //********************************************************************************************************************
    public void onResume()
    {
        // Rebuilds the rows on every resume, applies the price font size from settings in
        // millimetres and moves the price block back to its saved position.
        super.onResume();

        // thisFragment must be set before reloadData, because reloadData returns at once while it
        // is null.
        LogUtils.log("onResume FragmentCurrentOrder");
        //**********************************************
        thisFragment=this;
        //**********************************************
        reloadData();
        //**********************************************
        current_order_price_str.setTextSize(TypedValue.COMPLEX_UNIT_MM,LocalSettings.PropFontPrice);
        //**********************************************
        if (LocalSettings.current_order_price_layout_x!=0||
            LocalSettings.current_order_price_layout_y!=0)
        {
            //************************
            int parentHeight=current_order_info_view.getHeight();
            // Before the first layout these sizes can still be 0. The posted runnable reads them
            // again when it runs later from the view's message queue.
            int parentWidth=current_order_info_view.getWidth();
            //************************
            if ((LocalSettings.current_order_price_layout_y+MainLayoutPrice.getHeight() > parentHeight)&&
                    !(LocalSettings.current_order_price_layout_x+MainLayoutPrice.getWidth() > parentWidth))
                return;
            //*********************************
            if (Build.VERSION.SDK_INT>11)
                MainLayoutPrice.post(new Runnable()
                {
                    // Moves the block only if it still fits inside the parent, using the sizes
                    // measured at the time it runs.
                    @Override
                    public void run()
                    {
                        int parentHeight=current_order_info_view.getHeight();
                        int parentWidth=current_order_info_view.getWidth();
                        if ((LocalSettings.current_order_price_layout_y+MainLayoutPrice.getHeight() > parentHeight)||
                                (LocalSettings.current_order_price_layout_x+MainLayoutPrice.getWidth() > parentWidth))
                            return;
                        // Same immediate move as in onTouch.
                        MainLayoutPrice.animate().x(LocalSettings.current_order_price_layout_x).y(LocalSettings.current_order_price_layout_y).setDuration(0).start();
                    }
                });
        }
    }
    //********************************************************************************************************************
    public void onPause()
    {
        // Clearing thisFragment stops reloadData, RefreshElementData, RefreshAdapters and row
        // clicks from touching the views while the fragment is paused.
        super.onPause();

        LogUtils.log("onPause FragmentCurrentOrder");
        //**********************************************
        thisFragment=null;
    }
    //********************************************************************************************************************
    public synchronized void reloadData()
    {
        // Synchronized, so two calls of reloadData cannot clear and refill the shared lists at the
        // same time. It returns early while paused or before onCreateView has created the
        // adapters.
        if (thisFragment==null) return;
        if (adapter1==null) return;
        adapter1.ELEMENTS.clear();
        if (adapter2==null) return;
        // Both lists are emptied before anything else, so each rebuild starts from no rows.
        adapter2.ELEMENTS.clear();
        //**********************************************
        DriverAccount Acc=null;
        // An IndexOutOfBoundsException from the lookup ends the rebuild at once.
        try{ Acc=AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);}
        catch(IndexOutOfBoundsException i){return;}
        // With no current order, the emptied lists are redrawn and UpdateFragmentInterface resets
        // the buttons and the price to the no-order look.
        if (Acc==null){ RefreshAdapters();UpdateFragmentInterface(Acc);return;}

        //**********************************************
        String Orientation="land";
        // Orientation key compared with each element's ORIENTATION. Anything other than portrait
        // counts as land.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) Orientation="port";
        //**********************************************
        String Density="ldpi";
        // Density buckets: 2.625 falls in xhdpi (at least 2.0 and below 3.0), 1.5 falls in hdpi,
        // and anything below 1.0, such as 0.75, keeps the ldpi default.
        double dens=getResources().getDisplayMetrics().density;
        if (dens>=4.0){ Density="xxxhdpi";}
        else
        if (dens>=3.0 && dens<4.0){ Density="xxhdpi";}
        else
        if (dens>=2.0){ Density="xhdpi";}
        else
        if (dens>=1.5 && dens<2.0){Density="hdpi";}
        else
        if (dens>=1.0 && dens<1.5){ Density="mdpi";}
        //**********************************************
        List<TMobileScreenPattern> pt=Acc.MobileScreenPatternsObject.screenPatterns;
        // An account with no patterns gets a default set parsed from LocalSettings, with a
        // separate default for local accounts.
        if (pt.size()==0)
        {
            if (Acc.isLocal)
                Acc.MobileScreenPatternsObject.ParceJSON(LocalSettings.DefaultOrderScreenOrderPatternsLocal);
            else
                Acc.MobileScreenPatternsObject.ParceJSON(LocalSettings.DefaultOrderScreenOrderPatterns);
        }
        //**********************************************
        boolean DensityFound=false;
        // Four flags record, across all active-order patterns, whether any element names this
        // density, any leaves density blank, any names this orientation and any leaves orientation
        // blank.
        boolean DensityFoundAll=false;
        boolean OrientationFound=false;
        boolean OrientationFoundAll=false;
        //*************************************
        for(int i=0;i<pt.size();i++)
        {
            TMobileScreenPattern p=pt.get(i);
            // Only patterns of type DriverActiveOrderScreen feed this screen. Other types are
            // skipped in both passes.
            if ( p.MobileScreenPatternType!=MobileScreenPatternsList.DriverActiveOrderScreen ){continue;}
            //*********************************
            for(int k=0;k<p.ELEMENTS.size();k++)
            {
                TMobileScreenPatternElement soe=p.ELEMENTS.get(k);
                // Orientation and density are compared ignoring case. A blank value marks an
                // element meant for any orientation or density.
                if ( soe.ORIENTATION.equalsIgnoreCase(Orientation) ){OrientationFound=true;}
                if ( soe.ORIENTATION.length()==0 ){OrientationFoundAll=true;}
                //*********************************
                if ( soe.DENSITIES.equalsIgnoreCase(Density) ){DensityFound=true;}
                if ( soe.DENSITIES.equals("")) {DensityFoundAll=true;}
            }
        }
        //************
        if (!DensityFound && !DensityFoundAll && !OrientationFound && !OrientationFoundAll)
        {
            // No element fits this device at all, so the rebuild stops here after logging, with
            // the lists already emptied.
            LogUtils.log("FragmentCurrentOrder NO patterns Density="+Density+" orientation="+Orientation);
            return;
        }
        //************
        if (DensityFound) DensityFoundAll=false;
        // An exact match beats a blank one: once any element names this density, blank-density
        // elements are dropped, and the same holds for orientation. Example for an xhdpi portrait
        // device with elements A (xhdpi, port), B (xhdpi, blank) and C (blank, blank): all four
        // flags start true, both blank flags are cleared, and only A is shown.
        if (OrientationFound) OrientationFoundAll=false;
        //*********************************
        for(int i=0;i<Acc.MobileScreenPatternsObject.screenPatterns.size();i++)
        {
            // Second pass over the same patterns. It adds each element that passes the rule below,
            // in pattern order. If only element C from the example were present, both blank flags
            // would stay set and C would be shown.
            TMobileScreenPattern p=Acc.MobileScreenPatternsObject.screenPatterns.get(i);
            if ( p.MobileScreenPatternType!=MobileScreenPatternsList.DriverActiveOrderScreen ){continue;}
            //*********************************
            for(int k=0;k<p.ELEMENTS.size();k++)
            {
                boolean ok=false;
                TMobileScreenPatternElement soe=p.ELEMENTS.get(k);
                // An element that names this density needs an orientation that matches exactly, or
                // a blank orientation while blank orientations are still allowed. A blank-density
                // element is taken only while blank densities are allowed, under the same
                // orientation rule.
                if (DensityFound && soe.DENSITIES.equalsIgnoreCase(Density))
                        { if (OrientationFound && soe.ORIENTATION.equalsIgnoreCase(Orientation))ok=true;if (OrientationFoundAll && soe.ORIENTATION.length()==0)ok=true; }
                else if (DensityFoundAll && soe.DENSITIES.equals(""))
                        if ((OrientationFound && soe.ORIENTATION.equalsIgnoreCase(Orientation)) || (OrientationFoundAll && soe.ORIENTATION.length()==0))ok=true;
                //********************************************************************
                if (ok) AddDataElement(Acc,soe);
            }
        }
        //*********************************
        RefreshAdapters();
        //**********************************************
        UpdateFragmentInterface(Acc);
    }
    //****************************************************************************************************************************************
    private void AddDataElement(DriverAccount Acc,TMobileScreenPatternElement pe)
    {
        // Copies the pattern element into a fresh row, so value filling writes only to the row.
        // The row is then filled through SetDataElement and dropped when it is empty and not
        // FIELD_EMPTY_VISIBLE, or when a condition fails. Otherwise it goes to adapter1 if
        // POS_COLUMN is 1 and to adapter2 for any other value. Rows keep pattern order.
        TMSPElement e=new TMSPElement();
        e.FIELD_EMPTY_TEXT=pe.FIELD_EMPTY_TEXT;
        e.FIELD_EMPTY_VALUE=pe.FIELD_EMPTY_VALUE;
        e.FIELD_INNER_NAME=pe.FIELD_INNER_NAME;
        e.FIELD_NAME=pe.FIELD_NAME;
        e.FIELD_NAME_FONT_COLOR=pe.FIELD_NAME_FONT_COLOR;
        e.FIELD_NAME_FONT_SIZE=pe.FIELD_NAME_FONT_SIZE;
        e.FIELD_VALUE=pe.FIELD_VALUE;
        e.FIELD_VALUE_FONT_COLOR=pe.FIELD_VALUE_FONT_COLOR;
        e.FIELD_VALUE_FONT_SIZE=pe.FIELD_VALUE_FONT_SIZE;
        e.POS=pe.POS;
        //***************************************************
        String val=SetDataElement(Acc,e);// установили данные по заказу
        // The empty test uses the return value of SetDataElement, not the final text, and ignores
        // case. For TAXIMETER_KM_CITY with no distance the return value is "0", so a
        // FIELD_EMPTY_VALUE of "0" marks that row empty.
        if (e.FIELD_EMPTY_VALUE.equalsIgnoreCase(val)) // проверили на пустые значения
            {
                // Empty rows not marked FIELD_EMPTY_VISIBLE are left out entirely. Visible empty
                // rows show FIELD_EMPTY_TEXT instead of their value.
                if (!pe.FIELD_EMPTY_VISIBLE) return;
                // поставим text пустого значения
                e.FIELD_VALUE_FINAL=e.FIELD_EMPTY_TEXT;
            }
        //**************** проверили условие видимости элемента в списке
        if (!CheckVisibleElement(Acc,pe)) return;
        //**************
        LogUtils.log("FragmentCurrentOrder patterns POS_COLUMN="+Integer.toString(pe.POS_COLUMN)+" NAME="+e.FIELD_NAME);
        //**************
        if (pe.POS_COLUMN==1)
            adapter1.ELEMENTS.add(e);
        else
            adapter2.ELEMENTS.add(e);
    }
    //****************************************************************************************************************************************
    private String SetDataElement(DriverAccount Acc,TMSPElement e)
    {
        // Calc type of the segment the taximeter is currently in, or OTHER for non-taximeter
        // orders. The branches use it to highlight the row of the charge that is running.
        GpxCalcType gpxCalcType=GpxCalcType.OTHER;
        if (Acc.isTaximeter)
            gpxCalcType=Acc.getCurrentCalcType();
        //**************************************
        String val="";
        // FIELD_VALUE_FINAL starts empty, so a branch that fills nothing, or an unknown inner
        // name, leaves the row's value text blank.
        e.FIELD_VALUE_FINAL="";
        //**************************************
             if (e.FIELD_INNER_NAME.equals(FIELD_TYPE_UPDATE_INTERFACE))
        {
            // A pattern element with this inner name only refreshes the buttons and the price, and
            // it returns an empty value.
            UpdateFragmentInterface(Acc);
            return val;
        }
        else if (e.FIELD_INNER_NAME.equals("TIME_FROM_TAXI_GO"))
        {
            // Elapsed time since the first taximeter start, or --- while TimerStartTaxiGo is still
            // 0.
            if (Acc.TimerStartTaxiGo!=0)
            {
                SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss");
                // The nanoTime difference is turned into milliseconds and formatted as a GMT time
                // of day, so it reads as a duration: 3725000 ms gives 1:02:05.
                timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                //***************************************
                val = timeFormat.format((System.nanoTime()-Acc.TimerStartTaxiGo)/1000000);
            }
            else
                val = "---";
            //***************************************
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",val);
            // Returns the filled text, so FIELD_EMPTY_VALUE has to match the whole text for the
            // row to count as empty.
            return e.FIELD_VALUE_FINAL;
        }
        else if (e.FIELD_INNER_NAME.equals("ACCOUNT_NAME"))
        {
            //***************************************
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",Acc.AccountName);
            // This branch and the next two only put one account field into %VALUE and return the
            // filled text.
            return e.FIELD_VALUE_FINAL;
        }
        else if (e.FIELD_INNER_NAME.equals("RATE_NAME"))// тариф
        {
            //***************************************
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",Acc.ZakazRate);
            return e.FIELD_VALUE_FINAL;
        }
        else if (e.FIELD_INNER_NAME.equals("WAIT_TIME"))// ожидание
        {
            // DateTaxiWait is inserted exactly as stored, with no formatting.
            e.FIELD_VALUE_FINAL = e.FIELD_VALUE.replace("%VALUE", Acc.DateTaxiWait);

            return e.FIELD_VALUE_FINAL;
        }
        else if (e.FIELD_INNER_NAME.equals("OTHER_SERVICES"))// другие услуги
        {
            //*******************************
            String t=Acc.OtherServicesObject.getAsString();
            //*******************************
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",t);
            // %PRICE takes the fixed-sum text of the services and %CURR takes the currency. The
            // background turns blue when the Value list is not empty. The return value is the
            // service list text, so an empty list can match FIELD_EMPTY_VALUE.
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE_FINAL.replace("%PRICE",Acc.OtherServicesObject.vSumFixedStr);
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE_FINAL.replace("%CURR",Acc.NationalCurrency);
            //******************************
            if (Acc.OtherServicesObject.Value.size()==0)
                e.BackGroundColor = 0;
            else
                e.BackGroundColor = Color.BLUE;
            //******************************
            return t;
        }
        else if (e.FIELD_INNER_NAME.equals("TAXIMETER_STOP_TIME"))
        {
            //********************************************
            double d=Acc.getCountElement(GpxCalcType.IDLE);
            // Idle amount from the taximeter, shown as whole minutes plus seconds. The text stays
            // blank while the amount is 0.
            int i=(int)d;
            //**********************************************
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            //**********************************************************************************************************************
            String t=decimalFormat.format(d);
            //*********************************
            if (d>0)
            {
                // sm is the idle charge. It appears in %PRICE with at most two decimals.
                float sm=(float)Acc.getCountElementSum(GpxCalcType.IDLE);
                //*********************************
                String stime0=Integer.toString(i) + getText(R.string.min).toString();
                // The fractional part is turned into seconds. For 2.5 the whole part is 2 and the
                // seconds are 30, which gives 2 and 30 with the min and sec resource texts. The
                // return value is 2.5, from the #.# format.
                int sec=(int)Math.abs((i-d)*60);
                // Seconds are shown only when they are non-zero.
                if (sec>0) stime0=stime0+" "+Integer.toString(sec) + getText(R.string.sec).toString();
                //*********************************
                e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",stime0);
                e.FIELD_VALUE_FINAL=e.FIELD_VALUE_FINAL.replace("%PRICE",new DecimalFormat("#.##").format(sm));
                e.FIELD_VALUE_FINAL=e.FIELD_VALUE_FINAL.replace("%CURR",Acc.NationalCurrency);
            }
            //*********************************
            if (gpxCalcType==GpxCalcType.IDLE)
                e.BackGroundColor = e.FIELD_BACKGROUND_HIGHLIGHT_COLOR;
            else
                e.BackGroundColor = 0;
            //********************************
            current_order_price_str.setText(Acc.getPriceAsString());
            //********************************
            return t;
        }
        else if (e.FIELD_INNER_NAME.equals("TAXIMETER_KM_ALL"))
        {
            //*******************************
            double dc=Acc.getCountElement(GpxCalcType.KM_CITY);
            // Total distance adds the city, landing and intercity counts.
            double dl=Acc.getCountElement(GpxCalcType.KM_LANDING);
            double di=Acc.getCountElement(GpxCalcType.KM_INTERCITY);
            // Example: 1.2 + 0.5 + 2.0 gives 3.7. The #.## format keeps at most two decimals, so
            // 3.456 would show as 3.46.
            float d=(float)dc+(float)dl+(float)di;
            // *******************************
            float sm=0;
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            String t=decimalFormat.format(d);
            if (d>0)
            {
                // The charge in %PRICE is the sum of the city and intercity charges, and it is
                // computed only when some distance exists.
                sm=(float)Acc.getCountElementSum(GpxCalcType.KM_CITY)+(float)Acc.getCountElementSum(GpxCalcType.KM_INTERCITY);
            }
            //*********************************
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",t);
            // The # pattern rounds the charge to a whole number using the default HALF_EVEN
            // rounding of DecimalFormat, so 12.5 shows as 12.
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE_FINAL.replace("%PRICE",new DecimalFormat("#").format(sm));
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE_FINAL.replace("%CURR",Acc.NationalCurrency);
            //*********************************
            if (gpxCalcType==GpxCalcType.KM_CITY||gpxCalcType==GpxCalcType.KM_LANDING||gpxCalcType==GpxCalcType.KM_INTERCITY)
                e.BackGroundColor = e.FIELD_BACKGROUND_HIGHLIGHT_COLOR;
            else
                e.BackGroundColor = 0;
            //********************************
            current_order_price_str.setText(Acc.getPriceAsString());
            //********************************
            return t;
        }
        else if (e.FIELD_INNER_NAME.equals("TAXIMETER_KM_CITY"))
        {
            //*******************************
            double dc=Acc.getCountElement(GpxCalcType.KM_CITY);
            // City distance only. The row is highlighted while the taximeter is in KM_CITY.
            float d=(float)(dc);
            // *******************************
            float sm=0;
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            String t=decimalFormat.format(d);
            if (d>0)
            {
                // City charge, which stays 0 when no city distance has been driven.
                sm=(float)Acc.getCountElementSum(GpxCalcType.KM_CITY);
            }
            //*********************************
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",t);
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE_FINAL.replace("%PRICE",new DecimalFormat("#").format(sm));
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE_FINAL.replace("%CURR",Acc.NationalCurrency);
            //*********************************
            if (gpxCalcType==GpxCalcType.KM_CITY)
                e.BackGroundColor = e.FIELD_BACKGROUND_HIGHLIGHT_COLOR;
            else
                e.BackGroundColor = 0;
            //********************************
            current_order_price_str.setText(Acc.getPriceAsString());
            //********************************
            return t;
        }
        else if (e.FIELD_INNER_NAME.equals("TAXIMETER_KM_INTERCITY"))
        {
            //*******************************
            float d=(float)Acc.getCountElement(GpxCalcType.KM_INTERCITY);
            //*******************************
            float sm=0;
            // Same layout for the intercity distance and charge. The row is highlighted only in
            // KM_INTERCITY.
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            String t=decimalFormat.format(d);
            if (d>0)
            {
                sm=(float)Acc.getCountElementSum(GpxCalcType.KM_INTERCITY);
            }
            //*********************************
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",t);
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE_FINAL.replace("%PRICE",new DecimalFormat("#").format(sm));
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE_FINAL.replace("%CURR",Acc.NationalCurrency);
            //*********************************
            if (gpxCalcType==GpxCalcType.KM_INTERCITY)
                e.BackGroundColor = e.FIELD_BACKGROUND_HIGHLIGHT_COLOR;
            else
                e.BackGroundColor = 0;
            //********************************
            current_order_price_str.setText(Acc.getPriceAsString());
            //********************************
            return t;
        }
        else if (e.FIELD_INNER_NAME.equals("TAXIMETER_WAIT_TIME"))
        {
            //*******************************
            double d0=Acc.getCountElement(GpxCalcType.WAIT);
            // The waiting amount is shown as its whole part, a colon, and its fractional part
            // converted to sixtieths.
            String stime0=Integer.toString((int)d0);
            //*******************************
            double d2=d0%1.0;
            // Example: 3.75 gives 3 and 0.75 times 60, which is 45, so the text is 3:45. For 0.1
            // the parts are 0 and 6, and the 6 is padded to 06.
            d2=d2*60;
            // The return value is the padded second part while the amount is under 1 and the whole
            // part from 1 up, so 0.1 returns 06 and 3.75 returns 3.
            String stime1=Integer.toString((int)d2);
            //*******************************
            if (stime1.length()==1) stime1="0"+stime1;
            //*******************************
            float sm=0;
            // With no waiting the text stays blank. Otherwise the charge goes through
            // GetRoundPrice before the whole-number format.
            if (d0>0)
            {
                sm=(float)Acc.GetRoundPrice(Acc.getCountElementSum(GpxCalcType.WAIT));
                //******************************
                e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",stime0+":"+stime1);
                e.FIELD_VALUE_FINAL=e.FIELD_VALUE_FINAL.replace("%PRICE",new DecimalFormat("#").format(sm));
                e.FIELD_VALUE_FINAL=e.FIELD_VALUE_FINAL.replace("%CURR",Acc.NationalCurrency);
            }
            //*********************************
            if (gpxCalcType==GpxCalcType.WAIT)
                e.BackGroundColor = e.FIELD_BACKGROUND_HIGHLIGHT_COLOR;
            else
                e.BackGroundColor = 0;
            //********************************
            current_order_price_str.setText(Acc.getPriceAsString());
            //********************************
            if (d0<1)
                return stime1;
            else
                return stime0;
        }
        else if (e.FIELD_INNER_NAME.equals("TAXIMETER_HOUR"))
        {
            // Charge under the account's hour-pay calc type. While it is 0 the row text stays
            // blank and the return value is empty.
            float priceAll=(float)Acc.getCountElementSum(Acc.taximeterHourPayCalcType);
            //*******************************
            String sTimeAll="";
            if (priceAll!=0)
            {
                //*******************************
                if (Acc.taximeterHourPayCalcType.equals(GpxCalcType.HOUR_PAY))
                {
                    // HOUR_PAY counts hours: 1.5 gives 1 hour, 30 minutes from the fraction and 0
                    // seconds, shown as 1:30:00.
                    float dTimeHour=(float)Acc.getCountElement(GpxCalcType.HOUR_PAY);
                    String stime0=new DecimalFormat("#").format(Math.floor(dTimeHour));
                    //*******************************
                    float dTimeMinute = ((dTimeHour % 1)*60.0f);
                    // Seconds come from the fraction of the total minutes. 1.5 hours is 90 minutes
                    // with no fraction, so the seconds are 00.
                    int dTimeSecond = (int)((((dTimeHour*60.0f) % 1 )*60.0f));
                    //*******************************
                    String stime1=Integer.toString(dTimeSecond);
                    if (stime1.length()==1) stime1="0"+stime1;
                    //*******************************
                    String stime2_min=new DecimalFormat("#").format(Math.floor(dTimeMinute));
                    // The return value is the padded minutes, or the seconds when the time is
                    // under one hour and under one minute.
                    if (stime2_min.length()==1) stime2_min="0"+stime2_min;
                    sTimeAll=stime2_min;
                    //*******************************
                    e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",stime0+":"+stime2_min+":"+stime1);
                    //*******************************
                    if (dTimeHour<1&&dTimeMinute<1) sTimeAll=Integer.toString(dTimeSecond);
                }
                //*******************************
                if (Acc.taximeterHourPayCalcType.equals(GpxCalcType.PER_MINUTE))
                {
                    // PER_MINUTE counts minutes: 75.5 gives 15 minutes (75.5 mod 60), 30 seconds
                    // from the fraction and 1 hour, shown as 01:15:30.
                    float dTimeHour=(float)Acc.getCountElement(GpxCalcType.PER_MINUTE);
                    //*******************************
                    String stime1_min=new DecimalFormat("#").format(Math.floor(dTimeHour % 60));
                    if (stime1_min.length()==1) stime1_min="0"+stime1_min;
                    sTimeAll=stime1_min;
                    //*******************************
                    float dTimeMinute = ((dTimeHour % 1)*60.0f);
                    int dTimeSecond = (int)dTimeMinute;
                    //*******************************
                    String stime1=Integer.toString(dTimeSecond);
                    if (stime1.length()==1) stime1="0"+stime1;
                    //*******************************
                    String stime1_h=new DecimalFormat("#").format(Math.floor(dTimeHour/60.0f));
                    // The return value is the seconds when the time is under one minute, and the
                    // padded minutes otherwise, so 0.5 returns 30 and 75.5 returns 15.
                    if (stime1_h.length()==1) stime1_h="0"+stime1_h;
                    //*******************************
                    e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",stime1_h+":"+stime1_min+":"+stime1);
                    //*******************************
                    if (dTimeHour<1) sTimeAll=Integer.toString(dTimeSecond); else sTimeAll=stime1_min;
                }
                //*******************************
                e.FIELD_VALUE_FINAL=e.FIELD_VALUE_FINAL.replace("%PRICE",new DecimalFormat("#").format(priceAll));
                // Both forms share the %PRICE and %CURR fill. The row is highlighted while the
                // running segment is HOUR_PAY or PER_MINUTE.
                e.FIELD_VALUE_FINAL=e.FIELD_VALUE_FINAL.replace("%CURR",Acc.NationalCurrency);
                //***************************************
            }
            //***************************************
            if (gpxCalcType.equals(GpxCalcType.HOUR_PAY) || gpxCalcType.equals(GpxCalcType.PER_MINUTE))
                e.BackGroundColor = e.FIELD_BACKGROUND_HIGHLIGHT_COLOR;
            else
                e.BackGroundColor = 0;
            //********************************
            current_order_price_str.setText(Acc.getPriceAsString());
            //********************************
            return sTimeAll;
        }
        else if (e.FIELD_INNER_NAME.equals("MIN_PRICE"))// минимальная цена
        {
            // Minimum price source: TaximeterMinPrice for taximeter orders, JMinPrice when
            // MinHourPrice is 0 and the price is entered by hand, and MinHourPrice otherwise.
            float mp=Acc.MinHourPrice;
            if (Acc.isTaximeter)
                mp=Acc.TaximeterMinPrice;
            else
            if (Acc.MinHourPrice==0&&(Acc.JEnterPrice||Acc.isManualEnterPriceDriver))
                mp=Acc.JMinPrice;
            //***************************************
            String t=new DecimalFormat("#.##").format(mp);
            //******************************
            if (mp!=0)
            {
                // A zero minimum leaves the text blank but still returns 0, which
                // FIELD_EMPTY_VALUE can match.
                e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",t);
                e.FIELD_VALUE_FINAL=e.FIELD_VALUE_FINAL.replace("%CURR",Acc.NationalCurrency);
            }
            //******************************
            return t;
        }
        else if (e.FIELD_INNER_NAME.equals("FULL_TRACE"))
        {
            //******************************
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",Acc.FullTrace);
            //******************************
            return Acc.FullTrace;
        }
        else if (e.FIELD_INNER_NAME.equals("DISCOUNT_DESC"))// скидка
        {
            //******************************
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",Acc.DiscountString);
            //******************************
            return Acc.DiscountString;
        }
        else if (e.FIELD_INNER_NAME.equals("PREDV_TIME"))
        {
            //******************************
            String t=Acc.PREDV;
            //******************************
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",t);
            //******************************
            return t;
        }
        else if (e.FIELD_INNER_NAME.equals("VIP"))// vip
        {
            //******************************
            String t=Acc.VIPFIO;
            //******************************
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",t);
            //******************************
            return t;
        }
        else if (e.FIELD_INNER_NAME.equals("ORG_NAME"))// организация
        {
            //******************************
            String t=Acc.OrgName;
            //******************************
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",t);
            //******************************
            return t;
        }
        else if (e.FIELD_INNER_NAME.equals("ADDRESS_FROM"))// address from
        {
            //******************************
            String t=Acc.addressFrom.street;
            // A house number, when present, follows the street after a comma.
            if (Acc.addressFrom.house.length()>0) t=t+", "+Acc.addressFrom.house;
            //******************************
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",t);
            //******************************
            return t;
        }
        else if (e.FIELD_INNER_NAME.equals("PRICE_ONE_KM"))// цена за км
        {
            //******************************
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",new DecimalFormat("#.##").format(Acc.OneKmHourPrice));
            // Per-km price with at most two decimals. This branch and the other price branches
            // return the filled text.
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE_FINAL.replace("%CURR",Acc.NationalCurrency);
            //******************************
            return e.FIELD_VALUE_FINAL;
        }
        else if (e.FIELD_INNER_NAME.equals("PRICE_ONE_HOUR"))// цена за час
        {
            //******************************
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",new DecimalFormat("#.##").format(Acc.HourPrice));
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE_FINAL.replace("%CURR",Acc.NationalCurrency);
            //******************************
            return e.FIELD_VALUE_FINAL;
        }
        else if (e.FIELD_INNER_NAME.equals("TAXIMETER_PRICE_PER_UNIT"))
        {// цена в таксометре
            // Shows the current taximeter rate only while a taximeter order is running. Otherwise
            // the row value is the literal 0.
            if (Acc.isTaximeter&&Acc.isTaximeterProcess)
            {
                //******************************
                e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",new DecimalFormat("#.##").format(Acc.getCurrentTaximeterPrice()));
                e.FIELD_VALUE_FINAL=e.FIELD_VALUE_FINAL.replace("%CURR",Acc.NationalCurrency);
            }
            else
                e.FIELD_VALUE_FINAL="0";
            //****************************************************
            return e.FIELD_VALUE_FINAL;
        }
        else if (e.FIELD_INNER_NAME.equals("PRE_CALC_PRICE"))// цена
        {
            //******************************
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",new DecimalFormat("#.##").format(Acc.PreCalculatedPrice));
            e.FIELD_VALUE_FINAL=e.FIELD_VALUE_FINAL.replace("%CURR",Acc.NationalCurrency);
            //******************************
            return e.FIELD_VALUE_FINAL;
        }
        else if (e.FIELD_INNER_NAME.equals("PIRAMIDE_POINTS"))// пирамида бонусы
        {
            //******************************
            if (Acc.DiscountsObject.vPointsExists)
                e.FIELD_VALUE_FINAL=e.FIELD_VALUE.replace("%VALUE",Integer.toString(Acc.DiscountsObject.GetDiscountValuePoints()));
            else
                e.FIELD_VALUE_FINAL="0";
            //******************************
            return e.FIELD_VALUE_FINAL;
        }
        else if (e.FIELD_INNER_NAME.equals("PREDV_TIME_COUNTER"))// обратный отчет до времени предзаказа
        {
            // Countdown to PredvBeginTime, a millisecond time compared with currentTimeMillis. The
            // text is blank when PredvBeginTime is 0.
            if (Acc.PredvBeginTime!=0)
            {
                long last=Acc.PredvBeginTime-System.currentTimeMillis();
                SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss");
                timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                // The gap is formatted as a GMT time of day, so it reads as a duration.
                String strtime=timeFormat.format(last);

                String ts= strtime;


                if(last<0)
                {
                    last=-last;
                    strtime=timeFormat.format(last);
                    // Once the start time has passed, the gap is negated and prefixed with a
                    // minus: 90000 ms late shows as -0:01:30.
                    ts="-"+strtime;
                }


                e.FIELD_VALUE_FINAL = e.FIELD_VALUE.replace("%VALUE", ts);
            }
            else
                e.FIELD_VALUE_FINAL="";

            return e.FIELD_VALUE_FINAL;
        }

        // Inner names not handled above return an empty value.
        return val;
    }
    //****************************************************************************************************************************************
    private boolean CheckVisibleElement(DriverAccount Acc,TMobileScreenPatternElement pe)
    {
        //**************** проверили условие видимости элемента в списке condition
        if (pe.CONDITIONS.size()==0) return true;
        //********************************************************
        for(int i=0;i<pe.CONDITIONS.size();i++)
        {
            // Every condition must hold for the row to show. The first failing condition hides it.
            TMobileScreenPatternsItemsCondition cond=pe.CONDITIONS.get(i);
            //**************************************************
            boolean condval=false;
            // For the flag-type checks, any non-zero ConditionValue counts as true.
            if (cond.ConditionValue!=0) condval=true;
            //**************************************************
            switch (cond.MobileScreenPatternsItemsConditionTypeKey)
            {
                //************************************ 1	Межгород
                case 1:
                    // Flag-type conditions compare the order's flag with the true/false reading,
                    // so type 1 with value 0 shows the row only for orders where isInterCity is
                    // false.
                    if (Acc.isInterCity!=condval){ return false;}
                    break;
                //************************************ 2	Предварительный
                case 2:
                    if ((Acc.PREDV.length()>0)!=condval){ return false;}
                    break;
                //************************************ 3	Таксометр
                case 3:
                    if (Acc.isTaximeter!=condval){ return false;}
                    break;
                //************************************ 4   Тип авто
                case 4:
                    // The car type is compared with ConditionValue itself, not with its true/false
                    // reading.
                    if (Acc.OrderCarType!=cond.ConditionValue){ return false;}
                    break;
                //************************************ 5   Спец авто
                case 5:
                    // Condition types other than these five are ignored. Example: type 3 with
                    // value 1 and type 4 with value 2 show the row only for taximeter orders whose
                    // OrderCarType is 2.
                    if (Acc.isSpecial!=condval){ return false;}
                    break;
                //************************************
            }
        }
        //********************************************************
        return true;
    }
    //****************************************************************************************************************************************
    public void RefreshElementData(String FormName)
    {
        // Recomputes the values of the rows already in both lists, without adding or removing any.
        // Unlike AddDataElement, an empty return or a value equal to FIELD_EMPTY_VALUE shows
        // FIELD_EMPTY_TEXT, and no row is dropped here. It does not redraw the lists itself.
        if (thisFragment==null) return;
        //**********************************************
        DriverAccount Acc=null;
        // Same lookup and exception handling as reloadData, but a missing account leaves the rows
        // as they are.
        try{ Acc=AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);}
        catch(IndexOutOfBoundsException i){return;}
        if (Acc==null)return ;
        //**********************************************
        for(int i=0;i<adapter1.ELEMENTS.size();i++)// первая колонка
        {
            TMSPElement e=adapter1.ELEMENTS.get(i);
            //***************************************
            String val=SetDataElement(Acc,e);// установили данные по заказу
            // An UPDATE_INTERFACE row returns an empty value, so it also shows its empty text.
            if (e.FIELD_EMPTY_VALUE.equalsIgnoreCase(val) ||val.length()==0) e.FIELD_VALUE_FINAL=e.FIELD_EMPTY_TEXT;
        }
        //*****************************
        for(int i=0;i<adapter2.ELEMENTS.size();i++)// вторая колонка
        {
            TMSPElement e=adapter2.ELEMENTS.get(i);
            //***************************************
            String val=SetDataElement(Acc,e);// установили данные по заказу
            if (e.FIELD_EMPTY_VALUE.equalsIgnoreCase(val) ||val.length()==0) e.FIELD_VALUE_FINAL=e.FIELD_EMPTY_TEXT;
        }
    }
    //********************************************************************************************************************
    private void UpdateFragmentInterface(DriverAccount Acc)
    {
        // Sets the buttons, price block and labels for the given account, or the no-order look
        // when it is null. reloadData, the button handlers and the UPDATE_INTERFACE row call it.
        if (Acc==null)
        {
            // With no order, the state button gets the No_Order text and is disabled, and the
            // price and trace are cleared.
            current_order_MainButtonZakazPlace.setText(getResources().getText(R.string.No_Order).toString());
            current_order_MainButtonZakazPlace.setEnabled(false);
            //************************************
            current_order_MainButtonLocalOrderClose.setVisibility(View.GONE);
            current_order_MainButtonTaximeter.setVisibility(View.GONE);
            //************************************
            current_order_price_str.setText("0");
            current_order_full_trace_label.setText("");
            //************************************
            current_order_bank_card_layout.setVisibility(View.GONE);
            //************************************
            return;
        }
        //**********************************************************************************************************
        current_order_price_str.setText(Acc.getPriceAsString());

        // Whether the price block shows depends on the current state, looked up through the state
        // list on the account.
        if (Acc.ZakazPlaceObject.getZakazPlaceShowPrice(Acc.ZakazState))
            MainLayoutPrice.setVisibility(View.VISIBLE);
        else
            MainLayoutPrice.setVisibility(View.GONE);

        current_order_full_trace_label.setText(Acc.FullTrace);
        // The trace text size comes from settings in millimetres, like the price font in onResume.
        current_order_full_trace_label.setTextSize(TypedValue.COMPLEX_UNIT_MM,LocalSettings.PropFontAddress);
        //******
        if (Acc.isTaximeter)
        {
            // A taximeter order that allows neither start nor stop hides the button.
            if (Acc.JShowTaximeterStart==false&&Acc.JShowTaximeterStop==false)
                current_order_MainButtonTaximeter.setVisibility(View.GONE);
            else
            {
                // The button is enabled only when the current state allows the taximeter and the
                // flag for the next action is set: JShowTaximeterStop while running,
                // JShowTaximeterStart otherwise. For example, a running taximeter with
                // JShowTaximeterStop false shows a disabled stop button.
                boolean enb=false;
                //********************************************************************************
                enb=Acc.ZakazPlaceObject.getZakazPlaceisTaximeterEnabled(Acc.ZakazState);
                //********************************************************************************
                current_order_MainButtonTaximeter.setVisibility(View.VISIBLE);
                if (Acc.isTaximeterProcess)
                {
                    enb=enb&Acc.JShowTaximeterStop;
                    current_order_MainButtonTaximeter.setText(getResources().getText(R.string.StopTaximeter).toString());
                    current_order_MainButtonTaximeter.setBackgroundResource(R.drawable.button_red);
                }
                else
                {
                    enb=enb&Acc.JShowTaximeterStart;
                    current_order_MainButtonTaximeter.setText(getResources().getText(R.string.StartTaximeter).toString());
                    current_order_MainButtonTaximeter.setBackgroundResource(R.drawable.button_green);
                }
                //
                current_order_MainButtonTaximeter.setEnabled(enb);
            }
        }
        else
            current_order_MainButtonTaximeter.setVisibility(View.GONE);
        //******
        if (Acc.isLocal)
        {
            // Local orders are finished with the local close button instead of the state popup,
            // and they have no bank card info.
            current_order_MainButtonZakazPlace.setText(getResources().getText(R.string.No_Order).toString());
            current_order_MainButtonZakazPlace.setVisibility(View.GONE);
            //*******************************
            current_order_MainButtonLocalOrderClose.setVisibility(View.VISIBLE);
            current_order_MainButtonLocalOrderClose.setText(getResources().getText(R.string.FinishOrder).toString());
            //*******************************
            current_order_bank_card_layout.setVisibility(View.GONE);
        }
        else
        {
            // Server orders show the current state name on the state button, which is enabled
            // again after a no-order reset.
            current_order_MainButtonZakazPlace.setText(Acc.getOrderStateName());
            current_order_MainButtonZakazPlace.setVisibility(View.VISIBLE);
            current_order_MainButtonZakazPlace.setEnabled(true);
            //********
            current_order_MainButtonLocalOrderClose.setVisibility(View.GONE);
            //********
            current_order_bank_card_layout.setVisibility(View.VISIBLE);
            //********
            if (Acc.BankCardRRN.length()>0)
            {
                //********
                current_order_bank_card_layout.setVisibility(View.VISIBLE);
                // The card info shows the amount and the RRN. Without an RRN the block is hidden
                // again.
                current_order_bank_card_info.setText(getResources().getText(R.string.PaidWithCreditCard).toString()+" "+Acc.BankCardAmount+" RRN="+Acc.BankCardRRN);
            }
            else
            {
                current_order_bank_card_layout.setVisibility(View.GONE);
            }

        }
    }
    //********************************************************************************************************************
    public void RefreshAdapters()
    {
        // Redraws both lists. The second list is hidden instead of redrawn when it has no rows.
        if (thisFragment==null) return;
        //**************
        adapter1.notifyDataSetChanged();
        if (adapter2.ELEMENTS.size()==0)
            current_order_list2.setVisibility(View.GONE);
        else
        {
            current_order_list2.setVisibility(View.VISIBLE);
            adapter2.notifyDataSetChanged();
        }
    }
    //**********************************************************
    private void OnClickListView(String InnerName)
    {
        // The services row opens the services list, and the wait, city and hour rows open the
        // taximeter log. Clicks on other rows do nothing.
        if (thisFragment==null) return;
        //**************************************
        if (InnerName.equals("OTHER_SERVICES"))
        {
            // The services screen gets CurrentAccountZakaz as AccId, while the log below gets the
            // account's accountInnerKey.
            if (LocalSettings.CurrentAccountZakaz==-1) return;
            //*****************************************************************************************************************************************************************************
            Bundle bundle = new Bundle();bundle.putInt("AccId",LocalSettings.CurrentAccountZakaz);
            Intent intent;
            intent = new Intent(getActivity(), OtherServicesListActivity.class);intent.putExtras(bundle);startActivity(intent);
        }
        //************************************************** лог таксометра
        if (InnerName.equals("TAXIMETER_WAIT_TIME")||InnerName.equals("TAXIMETER_KM_CITY")||InnerName.equals("TAXIMETER_HOUR"))
        {
            if (LocalSettings.CurrentAccountZakaz==-1) return;
            DriverAccount Acc=AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
            if (Acc==null) return;
            // The log opens only when the account has taximeter segments.
            if (Acc.gpxCalcList.size()==0) return;
            Bundle bundle = new Bundle();bundle.putInt("AccId", Acc.accountInnerKey);Intent intent;
            intent = new Intent(getActivity(), TaximeterLogActivity.class);intent.putExtras(bundle);startActivity(intent);
        }
    }
    //****************************************************************************************************************************************
    public class TAdapterSelectOrderState extends ArrayAdapter<String>
    {
        /**
         * Names of the next states, in the order SelectOrderState adds them.
         */
        private List<String> ELEMENTS=null;
        //******************************************************************
        public TAdapterSelectOrderState(Context context,int TextViewResourceId)
        {
            super(context,TextViewResourceId);
            ELEMENTS=new ArrayList<String>();
        }
        /**
         * getCount and getItem read ELEMENTS rather than the base class storage.
         */
        public int getCount(){return ELEMENTS.size();}
        public String getItem(int index) { return ELEMENTS.get(index);}
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row is reused when one is given; simple_list_item_big is inflated only
            // otherwise.
            View v=convertView;
            if (v==null)
            {
                LayoutInflater vi=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v=vi.inflate(R.layout.simple_list_item_big,parent,false);
            }
            String e=getItem(position);
            if (e==null)return v;
            //******************************************
            TextView item_com=(TextView)v.findViewById(R.id.SIMPLE_TEXT_VALUE);
            item_com.setText(e);
            //******************************************
            return v;
        }
    }
    //****************************************************************************************************************************************
    private void SelectOrderState()
    {
        // Builds and shows a popup with the states reachable from the current one. Picking a state
        // runs the checks and then either opens price entry, sends a special command or sends the
        // state change.
        if (LocalSettings.CurrentAccountZakaz==-1) {LogUtils.log("SelectOrderState no order");Toast.makeText(getActivity(),getResources().getText(R.string.No_Order).toString(),Toast.LENGTH_LONG).show();return;}
        // Final so the popup's handlers can see it. The item click still looks the account up
        // again at click time.
        final DriverAccount Acc=AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
        if (Acc==null) {LogUtils.log("SelectOrderState no account");Toast.makeText(getActivity(),getResources().getText(R.string.AccountEnable).toString(),Toast.LENGTH_LONG).show();return;}
        //****************************************************** позиция в списке -> код статуса
        final Map<Integer, Integer> zakazPlaceMap = new HashMap<Integer, Integer>();
        //***********************************************************
        LayoutInflater layoutInflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Popup content view. The layout id is looked up in the activity and used as the inflate
        // root.
        final View layout=layoutInflater.inflate(R.layout.popup_window_select_order_state,(ViewGroup)getActivity().findViewById(R.id.POPUP_ELEMENT_NEW_ORDER));
        try
        {
            // Created at 300 by 370 and focusable, then resized to wrap its content.
            final PopupWindow PWSelectOrderState=new PopupWindow(layout,300,370,true);
            PWSelectOrderState.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            PWSelectOrderState.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            //*******************************************************
            final ListView lv=(ListView)layout.findViewById(R.id.POPUP_SELECT_ORDER_STATE_VIEW);
            TAdapterSelectOrderState adapter_lv_select_order_state=new TAdapterSelectOrderState(getActivity(),R.layout.simple_list_item_big);
            //**************************************
            int k=0;
            // Only transitions whose ZakazPlace equals the current state are listed, and each list
            // position maps to its target state code. Example: with transitions 5 to 6, 5 to 7 and
            // 6 to 8 and the order in state 5, rows 0 and 1 show the names of 6 and 7, and the map
            // holds 0 to 6 and 1 to 7.
            for(int i=0;i<Acc.ZakazPlaceObject.OrderStateNext.size();i++)
            {
                OrderStateNext ns=Acc.ZakazPlaceObject.OrderStateNext.get(i);
                if (Acc.ZakazState==ns.ZakazPlace)
                {
                    //**********************************
                    adapter_lv_select_order_state.ELEMENTS.add(Acc.ZakazPlaceObject.getZakazPlaceName(ns.ZakazPlaceNext));
                    zakazPlaceMap.put(k,ns.ZakazPlaceNext);
                    k++;
                }
            }
            //**********************************************************
            lv.setAdapter(adapter_lv_select_order_state);
            // Each click validates the chosen state. Any failed check returns early with a toast
            // or dialog and leaves the popup open; the other paths close it and broadcast
            // UpdateZakazState.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The order may have ended while the popup was open, so the current order is
                    // checked again.
                    if (LocalSettings.CurrentAccountZakaz==-1) {Toast.makeText(getActivity(),getResources().getText(R.string.No_Order).toString(),Toast.LENGTH_LONG).show();return;}
                    //*****************************************************************
                    final DriverAccount Acc=AccountsManager.getAccountByKey(LocalSettings.CurrentAccountZakaz);
                    if (Acc==null) {LogUtils.log("SelectOrderState onItemClick no account");Toast.makeText(getActivity(),getResources().getText(R.string.AccountEnable).toString(),Toast.LENGTH_LONG).show();return;}
                    //*****************************************************************
                    int SelectedStateInnerCode = zakazPlaceMap.get(position);
                    //****************************************************************
                    OrderStateList.TOrderState ZakazState=Acc.ZakazPlaceObject.getByKey(SelectedStateInnerCode);
                    //****************************************************************
                    if (ZakazState==null)
                    {
                        // A target code unknown to the account's state list is refused.
                        LogUtils.log("SelectOrderState onItemClick order state not found");
                        //********************************
                        Toast.makeText(getActivity(), getResources().getText(R.string.MsgOrderStateChangingRestrict).toString(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    //****************************************************************
                    if (Acc.isAuth==false&&ZakazState.isOfflineEnabled==false)
                    {
                        // Without a server session, only states marked isOfflineEnabled may be
                        // chosen.
                        LogUtils.log("SelectOrderState onItemClick NoServerConnection");
                        //********************************
                        Toast.makeText(getActivity(),getResources().getText(R.string.NoServerConnection).toString(),Toast.LENGTH_LONG).show();
                        return;
                    }
                    //****************************************************************
                    if ((Acc.JEnterPrice||Acc.isManualEnterPriceDriver||Acc.isKmEnabled||(Acc.IsKmHourPay&&Acc.hourpay))&&SelectedStateInnerCode==100||
                            (SelectedStateInnerCode==Acc.OrderPlaceEnterKmBegin&&Acc.isKmEnabled))
                    {
                        // Price entry takes over in two cases. The first is state 100 when the
                        // price is typed in, kilometres are enabled or hourly km pay applies. The
                        // second is state OrderPlaceEnterKmBegin with kilometres enabled. The
                        // activity gets AccId and ZakazPlace, and no state change is sent from
                        // here.
                        Bundle bundle = new Bundle();bundle.putInt("AccId", LocalSettings.CurrentAccountZakaz);bundle.putInt("ZakazPlace", SelectedStateInnerCode);
                        Intent intent = new Intent(getActivity(), EnterOrderPriceActivity.class);intent.putExtras(bundle);startActivity(intent);
                    }
                    else
                    {
                        if (SelectedStateInnerCode==4&&Acc.OrderExitTypeCount>0)
                        {
                            // State 4 with exit types configured sends the SOET command instead of
                            // a normal state change.
                            Acc.sendTCPCommand("SOET");
                        }
                        else
                        {
                            //******************************************************** радиусы до точки отправления и до точки назначения
                            int radiusOrderPlaceFrom=Acc.RateOrderStateObject.getRadiusByOrderState(ZakazState.ZPLACE,0);
                            // A radius of 0 means no distance check on that side.
                            int radiusOrderPlaceTo=Acc.RateOrderStateObject.getRadiusByOrderState(ZakazState.ZPLACE,1);
                            //****************************************************
                            double driverRadius=0;
                            // Starts true, so the state is allowed unless a check below clears it.
                            boolean driverRadiusEnabled=true;
                            int radiusOrderPlace=0;
                            //**********************************************************
                            if (radiusOrderPlaceFrom!=0||radiusOrderPlaceTo!=0)
                            {
                                // When a radius is set, distance is checked only if both the last
                                // GPS fix and the address have non-zero coordinates. With no fix
                                // at all the change is refused.
                                if (LocalSettings.LastLat!=0&&LocalSettings.LastLon!=0)// координаты определили
                                {
                                    if (Acc.addressFrom.latitude!=0&&Acc.addressFrom.lontitude!=0&&radiusOrderPlaceFrom!=0)
                                    {
                                        // Example: a 200 m pickup radius with the driver 350 m
                                        // away refuses the change, and the message ends with
                                        // 350/200 and the metre text.
                                        driverRadius=LocalSettings.gps2m(Acc.addressFrom.latitude,Acc.addressFrom.lontitude,LocalSettings.LastLat,LocalSettings.LastLon);
                                        //**********************
                                        if      (driverRadius>radiusOrderPlaceFrom)         driverRadiusEnabled = false;
                                        else                                                driverRadiusEnabled = true;
                                        radiusOrderPlace=radiusOrderPlaceFrom;
                                    }
                                    if (Acc.addressTo.latitude!=0&&Acc.addressTo.lontitude!=0&&radiusOrderPlaceTo!=0)
                                    {
                                        // When both radii apply, this destination check runs last
                                        // and its result alone decides.
                                        driverRadius=LocalSettings.gps2m(Acc.addressTo.latitude,Acc.addressTo.lontitude,LocalSettings.LastLat,LocalSettings.LastLon);
                                        if (driverRadius>radiusOrderPlaceTo)  {driverRadiusEnabled = false;}
                                        else                                  {driverRadiusEnabled = true;}
                                        radiusOrderPlace=radiusOrderPlaceTo;
                                    }
                                }
                                else // GPS координаты не найдены
                                    driverRadiusEnabled=false;
                            }
                            //****************************************************************
                            //проверить настройки приложения для заказа, для проверки радиуса до точки А, и попали ли в радиус
                            if (Acc.ClientRadiusTaximeterStart>0  // если = 0 то считаем, что начинать можно с любого места
                                    && radiusOrderPlaceFrom==0
                                    && radiusOrderPlaceTo==0
                                    && SelectedStateInnerCode==Acc.taximeterStartZakazPlaceBegin
                                    && Acc.isAutoStartGPS&&Acc.isTaximeter)
                            {
                                    //*************************************
                                    if (LocalSettings.LastLat!=0&&LocalSettings.LastLon!=0)// координаты определили
                                    {
                                        // Start-radius check for auto-started taximeters. It is
                                        // used only when the state has no radius of its own and is
                                        // the taximeter start state. A pickup with zero
                                        // coordinates skips the distance test, but a missing fix
                                        // still refuses the change.
                                        if (Acc.addressFrom.latitude!=0&&Acc.addressFrom.lontitude!=0)
                                        {
                                            driverRadius=LocalSettings.gps2m(Acc.addressFrom.latitude,Acc.addressFrom.lontitude,LocalSettings.LastLat,LocalSettings.LastLon);
                                            // This only clears the flag, so a driver within
                                            // ClientRadiusTaximeterStart keeps the earlier true.
                                            if (driverRadius>Acc.ClientRadiusTaximeterStart) driverRadiusEnabled = false;
                                        }
                                    }
                                    else
                                        driverRadiusEnabled=false;
                                    //*************************************
                                    radiusOrderPlace=Acc.ClientRadiusTaximeterStart;
                            }
                            //****************************************************************
                            if (driverRadiusEnabled==false)
                            {
                                // The message shows the measured and the allowed distance. With no
                                // fix it is replaced by the unknown-location text.
                                String msg=getResources().getText(R.string.MsgOrderStateChangingRestrict).toString()+" - "+getResources().getText(R.string.MsgTooBigDistance).toString()+" "+Integer.toString((int)driverRadius)+"/"+Integer.toString(radiusOrderPlace)+getResources().getText(R.string.m).toString();
                                              if (LocalSettings.LastLat==0||LocalSettings.LastLon==0) {msg=getResources().getText(R.string.MsgOrderStateChangingRestrict).toString()+" - "+getResources().getText(R.string.MsgErrorUnknownLocation).toString();}
                                //********************************
                                final AlertDialog w=new AlertDialog.Builder(getActivity()).create();
                                // Not cancelable, so the driver has to press OK.
                                w.setCancelable(false);
                                w.setMessage(msg);
                                w.setButton(DialogInterface.BUTTON_POSITIVE,  "OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } } );
                                w.show();
                                //************
                                LogUtils.log("SelectOrderState onItemClick driver not in radius");
                                //*************************************************
                                return;
                            }
                            //********************************************************
                            String DiscountValue="";
                            // Extra fields for changeOrderState. They stay empty unless the
                            // finishing branch below fills them.
                            String CarType="";
                            String ManualPrice="";
                            String AudioFile="";
                            //*************************************************
                            String FinalPriceAllAsStr="";
                            String FinalPriceAllDiscountAsStr="";
                            //***************************************
                            if (SelectedStateInnerCode==100)// заказ завершен - передаем цену таксометра
                            {
                                //******************************************************************
                                if (Acc.isTaximeterProcess) Acc.stopTaximeter();
                                //**********************************
                                if (Acc.isTaximeter==true)
                                {
                                    // For taximeter orders with a discount, the full price falls
                                    // back to Acc.Price when GetFullPrice returns 0 and is sent
                                    // only when positive, together with the discount points.
                                    // ManualPrice then carries GetFinalPrice(false) for every
                                    // taximeter order.
                                    if (Acc.isDiscount)
                                    {
                                        double FinalPriceAll=Acc.GetFullPrice(false);
                                        if (FinalPriceAll==0) FinalPriceAll=Acc.Price;
                                        if (FinalPriceAll>0) FinalPriceAllAsStr=""+new DecimalFormat("#.##").format(FinalPriceAll);
                                        //********************************
                                        DiscountValue=Integer.toString(Acc.DiscountsObject.vPointsDiscount);
                                    }
                                    //********************************************************
                                    ManualPrice=new DecimalFormat("#.##").format(Acc.GetFinalPrice(false));
                                    //********************************************************
                                }
                                //******************************************************************
                                if (Acc.JShowPrevZakaz==false) Acc.AudioFileListObject.PlayOrderPattern(Acc.ZakazUniKey,SelectedStateInnerCode,(int)Acc.Price);
                            }
                            //**************************************
                            Acc.changeOrderState("SETS",Acc.ZakazUniKey,SelectedStateInnerCode,ManualPrice,FinalPriceAllAsStr,FinalPriceAllDiscountAsStr,CarType,AudioFile,DiscountValue);
                            //**************************************
                            if (SelectedStateInnerCode!=100)// проверить адрес отправления по GPS
                            {
                                // After any non-final state, the pickup coordinates are checked
                                // against the state's GPS settings.
                                orderService.confirmAddressCoordinates(ZakazState.isGetGPSAddressFrom,Acc,ZakazState.GPSValidateDiff);
                            }
                        }
                    }
                    //*************
                    if (PWSelectOrderState!=null)
                        try {PWSelectOrderState.dismiss();} catch(IllegalArgumentException i){LogUtils.log("SelectOrderState onItemClick PWSelectOrderState IllegalArgumentException");}
                    //**************************
                    Intent intent=new Intent(MessageServiceAction.ACTIVITY.name());intent.putExtra("UpdateZakazState", true);LocalMessageService.sendBroadCast(intent);
                    //*****************************************************************************************************************************************************************************
                    LogUtils.log("SelectOrderState onItemClick isFinish==true");
                }
            });
            //**************************************
            Button b_ok_reject=(Button)layout.findViewById(R.id.POPUP_BUTTON_SELECT_ORDER_STATE_REJECT);
            // Reject closes the popup without any change.
            b_ok_reject.setOnClickListener(new View.OnClickListener() { public void onClick(View v)
            { if (PWSelectOrderState!=null) PWSelectOrderState.dismiss(); LogUtils.log("SelectOrderState onClick REJECT"); } });
            //*****************************************************************************
            current_order_list1.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The popup is shown from a runnable posted on the first list. A
                    // BadTokenException thrown when the window cannot be shown is only logged.
                    if (PWSelectOrderState!=null) if (layout!=null)
                        try {PWSelectOrderState.showAtLocation(layout,Gravity.CENTER,0,0);} catch (WindowManager.BadTokenException e){LogUtils.log("PWSelectOrderState.showAtLocation BadTokenException");}
                }
            });
        }
        catch(Exception e)
        {
            // Any exception while building the popup is printed and logged, and no popup is shown.
            e.printStackTrace();
            String msg=e.getLocalizedMessage();if (msg==null) msg="";
            LogUtils.log("SelectOrderState Exception "+msg);
        }
    }
    //********************************************************************************************************************
    //********************************************************************************************************************
    public class AdapterListOrderInfo extends ArrayAdapter<TMSPElement>
    {
        /**
         * Row list of this adapter. getCount and getItem read it, and AddDataElement fills it.
         */
        private List<TMSPElement> ELEMENTS  = new ArrayList<TMSPElement>();
        //******************************************************************
        public AdapterListOrderInfo(Context context,int TextViewResourceId)
        {
            super(context,TextViewResourceId);
        }
        public int getCount(){return ELEMENTS.size();}
        public TMSPElement getItem(int index) { return ELEMENTS.get(index);}
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v=convertView;
            if (v==null)
            {
                LayoutInflater vi=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v=vi.inflate(R.layout.simple_current_order_list_item,parent,false);
                TextView l=(TextView)v.findViewById(R.id.current_order_list_item_label);
                TextView t=(TextView)v.findViewById(R.id.current_order_list_item_value);
                // On first inflate, the default label and value colors and sizes are saved in the
                // tag, so a recycled row can return to them when an element gives 0.
                v.setTag(new Object[]{l.getTextColors(),l.getTextSize(),t.getTextColors(),t.getTextSize()});
            }
            TMSPElement e=getItem(position);
            if (e==null)return v;
            //******************************************
            TextView txt_label=(TextView)v.findViewById(R.id.current_order_list_item_label);
            txt_label.setText(e.FIELD_NAME);
            // Tag layout: label colors, label size in px, value colors, value size in px. A font
            // color of 0x0000FF has red in its low byte and gives Color.rgb(255, 0, 0).
            Object[] d=(Object[])v.getTag();

            // цвет хранится в порядке BGR
            if (e.FIELD_NAME_FONT_COLOR!=0)
                txt_label.setTextColor(Color.rgb((e.FIELD_NAME_FONT_COLOR)&0xff,e.FIELD_NAME_FONT_COLOR >> 8&0xff,e.FIELD_NAME_FONT_COLOR >> 16&0xff));
            else
                txt_label.setTextColor((ColorStateList)d[0]);
            // Non-zero sizes are in dp. Zero restores the saved default, which is in px.
            if (e.FIELD_NAME_FONT_SIZE!=0)
                txt_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,e.FIELD_NAME_FONT_SIZE);
            else
                txt_label.setTextSize(TypedValue.COMPLEX_UNIT_PX,(Float)d[1]);
            //**********************
            TextView txt_value=(TextView)v.findViewById(R.id.current_order_list_item_value);
            // The value TextView shows FIELD_VALUE_FINAL, never the raw template.
            txt_value.setText(e.FIELD_VALUE_FINAL);
            if (e.FIELD_VALUE_FONT_COLOR!=0)
                txt_value.setTextColor(Color.rgb((e.FIELD_VALUE_FONT_COLOR)&0xff,e.FIELD_VALUE_FONT_COLOR >> 8&0xff,e.FIELD_VALUE_FONT_COLOR >> 16&0xff));
            else
                txt_value.setTextColor((ColorStateList)d[2]);
            // The background is set on every bind, so a 0 from SetDataElement clears a highlight
            // left on a recycled row.
            if (e.FIELD_VALUE_FONT_SIZE!=0)
                txt_value.setTextSize(TypedValue.COMPLEX_UNIT_DIP,e.FIELD_VALUE_FONT_SIZE);
            else
                txt_value.setTextSize(TypedValue.COMPLEX_UNIT_PX,(Float)d[3]);
            //*********************************************
            v.setBackgroundColor(e.BackGroundColor);
            //**********************************************
            return v;
        }
    }
    /**
     * Display copy of one pattern element, with its computed text and background. reloadData
     * builds the rows again from the pattern on each call.
     */
    private class TMSPElement
    {
        /**
         * Label text shown in the first TextView of the row.
         */
        String FIELD_NAME;

        /**
         * Selects the SetDataElement branch and the click action, and is also compared with
         * FIELD_TYPE_UPDATE_INTERFACE.
         */
        String FIELD_INNER_NAME;
        int POS; // позиция
        //************ font ********************
        int FIELD_NAME_FONT_COLOR;
        int FIELD_NAME_FONT_SIZE; // font size, dp

        String FIELD_VALUE;// шаблон значения с подстановками %VALUE, %PRICE, %CURR
        String FIELD_VALUE_FINAL; // значение после подстановки в шаблон FIELD_VALUE
        /**
         * Stored with red in the low byte; 0 means the layout default color.
         */
        int FIELD_VALUE_FONT_COLOR;
        int FIELD_VALUE_FONT_SIZE; // font size, dp
        //************ empty ********************
        String FIELD_EMPTY_VALUE; // значение, которое признается как отсутствие значения
        String FIELD_EMPTY_TEXT; // что вывести вместо отсутсвующего значения
        //****************************************
        int FIELD_BACKGROUND_HIGHLIGHT_COLOR=-9211111;

        int BackGroundColor=0;// итоговое значение цвета фона
    }
    //****************************************************************************************************************************************
    //********************************************************************************************************************
    public static final String FIELD_TYPE_UPDATE_INTERFACE="UPDATE_INTERFACE";
    //********************************************************************************************************************
}
