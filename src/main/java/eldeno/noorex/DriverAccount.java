/*
 * Keeps the client-side state of one driver account and drives its server link. That state covers
 * settings pushed by the server, the current order, cached lists, and a ServerConnectionThread
 * that carries text commands such as NOOP, GPSS, SETS and GPXS sent through sendTCPCommand. A
 * GPS-driven taximeter records the trip as GpxCalc segments in gpxCalcList: the newest entry is
 * the one being charged, and startNewCalcType closes it and appends the next. Order-state changes
 * and unsent segments are kept in memory, written as JSON to external storage by background
 * threads, and reloaded later; GPXSetSync and CacheOrderStateSetSync settle entries by mobile key.
 * Final prices combine taximeter sums, add-on services and discounts, then round according to the
 * account's rounding settings.
 */
package eldeno.noorex;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eldeno.noorex.dto.OrderStateDto;
import eldeno.noorex.entities.AdsList;
import eldeno.noorex.entities.AudioFileList;
import eldeno.noorex.entities.CarsList;
import eldeno.noorex.entities.DiscountsList;
import eldeno.noorex.entities.DriverMessagePatternsList;
import eldeno.noorex.entities.MobileScreenPatternsList;
import eldeno.noorex.entities.OrderStateList;
import eldeno.noorex.entities.OtherServicesList;
import eldeno.noorex.entities.PhoneList;
import eldeno.noorex.entities.RateList;
import eldeno.noorex.entities.RateOrderStateList;
import eldeno.noorex.entities.RatingsList;
import eldeno.noorex.entities.ServerList;
import eldeno.noorex.entities.SimpleOrdersList;
import eldeno.noorex.entities.TaksaList;
import eldeno.noorex.entities.ZoneRectList;
import eldeno.noorex.entities.ZonesList;
import eldeno.noorex.models.Address;
import eldeno.noorex.models.DriverMessage;
import eldeno.noorex.models.GpxCalc;
import eldeno.noorex.models.GpxCalcType;
import eldeno.noorex.models.GpxCalcTypeResult;
import eldeno.noorex.models.RadioGroup;
import eldeno.noorex.models.RadioGroupMember;
import eldeno.noorex.models.RouteGeometry;
import eldeno.noorex.models.Street;
import eldeno.noorex.models.TaksaInfoGroup;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.LocalMessageService;
import eldeno.noorex.services.MessageServiceAction;
import eldeno.noorex.services.NotifyService;
import eldeno.noorex.services.ServerConnectionThread;
import eldeno.noorex.utils.ExternalStorage;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.RandomValue;
import eldeno.noorex.utils.TypeUtils;

/**
 * Gets isExternalStoragePresent from ExternalStorage; each file save and load below checks it,
 * directly or in its worker thread, before it builds a path under the external storage directory.
 */
public class DriverAccount extends ExternalStorage {

    /**
     * Set from outside once authorization succeeds. Most request methods below send nothing while
     * it is false, and stopTCPThread clears it; sendTCPCommand itself does not look at it.
     */
    public boolean isAuth = false;

    /**
     * True between startTaximeter and stopTaximeter. calcTaximeterPoint and the idle start/stop
     * methods do nothing while it is false, and setOrderState reads it to choose between
     * auto-start and leaving the start state.
     */
    public boolean isTaximeterProcess = false;
    public boolean JShowTaximeterStart = true;
    public boolean JShowTaximeterStop = true;
    /**
     * Speed at or below which a KM_LANDING, KM_CITY or KM_INTERCITY segment counts as slow. Once
     * calcTaximeterPoint sees GPSLimitTimeTo seconds pass since speedLastUpdate with the speed
     * still at or under this value, it moves to taximeterHourPayCalcType.
     */
    public int GPSLimitSpeedTo = 10;
    /**
     * Seconds of continuous slow driving needed for that switch. speedLastUpdate is refreshed only
     * when the speed rises above GPSLimitSpeedTo, so any faster point restarts the count.
     */
    public int GPSLimitTimeTo = 60;
    /**
     * Speed at or above which an HOUR_PAY or PER_MINUTE segment counts as moving again. With the
     * defaults of 10 and 11, no speed satisfies both thresholds, so a single point cannot trigger
     * both directions.
     */
    public int GPSLimitSpeedFrom = 11;
    /**
     * Seconds of continuous movement at or above GPSLimitSpeedFrom before calcTaximeterPoint
     * leaves an hourly segment for KM_LANDING or a km type.
     */
    public int GPSLimitTimeFrom = 60;
    /**
     * Whole minutes of satellite loss, measured from SatUnAvailable, after which a KM_CITY or
     * KM_INTERCITY segment is switched to taximeterHourPayCalcType.
     */
    public int GPSNoSatTime = 2;
    /**
     * Together with taximeterStartZakazPlaceBegin and isTaximeter, lets setOrderState start the
     * taximeter by itself and later leave the waiting segment when the order moves on.
     */
    public boolean isAutoStartGPS = true;
    /**
     * Order state value (default 8) on entering which setOrderState auto-starts the taximeter. Any
     * other state while the taximeter runs calls gpxCalcTypeChangeFromWait, unless a queued change
     * to this state is still pending for the order.
     */
    public int taximeterStartZakazPlaceBegin = 8;
    /**
     * Calc type used by auto-start. KM_CITY or KM_INTERCITY is replaced by KM_LANDING when
     * KmIncluded is positive.
     */
    public GpxCalcType taximeterStartGPXCalcType = GpxCalcType.KM_CITY;
    public int ClientRadiusTaximeterStart = 0;
    /**
     * Millisecond offset between the local and server clocks. It is subtracted when times are
     * formatted for the server and added when server times are parsed in ParceGPXCalcItem; each
     * new GpxCalc keeps a copy of the value current at its creation.
     */
    public long ServerTimeDiff = 0;
    public boolean isShowGPSUnavailable = false;
    public boolean isChangePhoneNumber = false;
    /**
     * Start value of GPXGetSum, so every taximeter total includes it; GetFinalPrice can also take
     * a landing discount off it.
     */
    public float PriceLanding = 50;
    /**
     * Per-minute price of IDLE segments for local and server accounts alike, because
     * getPriceByCalcType returns it before it checks isLocal.
     */
    public float StopPrice = 0;
    /**
     * Speed at or above which calcTaximeterPoint ends an IDLE segment and moves to a km type; 0
     * keeps IDLE running until it is changed from outside.
     */
    public int StopPriceSwitch = 0;
    /**
     * Price per counted hour of HOUR_PAY segments, used only by local accounts.
     */
    public float HourPrice = 0;
    /**
     * Price per unit of the distance passed to calcTaximeterPoint for KM_CITY segments, used only
     * by local accounts.
     */
    public float OneKmHourPrice = 0;
    /**
     * Picks the rounding step in GetRoundPrice and is read together with PriceRoundMethod. Values
     * outside 0 to 6 match no case and leave the price as it is.
     */
    public int PriceRoundType = 0;
    /**
     * Any value other than 0, 1 or 2 makes GetRoundPrice return the price unchanged. The default
     * of 0 means round to the nearest step.
     */
    public int PriceRoundMethod;
    /**
     * Step used when PriceRoundType is 6. It is an int, so the nearest-mode halfway test uses
     * integer halving: for 20 the test is a remainder below 10.
     */
    public int PriceRoundValue;
    /**
     * Floor that GPXGetSum applies to the taximeter total, subject to the RoundMinPrice and
     * TaximeterMinPriceShow rule described there.
     */
    public float TaximeterMinPrice = 0;
    public boolean JGPSisFilterEnabled = false;
    public int JGPSMaxSpeed = 200;
    public int JGPSMinSpeed = 3;
    public int JGPSMaxMeters = 200;
    /**
     * System.nanoTime value of the first report that satellites were lost, or 0 while they are
     * available; GPXSetSatelliteAvailable maintains it.
     */
    private long SatUnAvailable = 0;
    public boolean isEnabled = false;
    /**
     * Local accounts take their prices from this account in getPriceByCalcType, always get KM_CITY
     * from getGPXCalcTypeKm, and are skipped by the segment sync and queue send methods.
     */
    public boolean isLocal = false;
    public boolean AccLLShowZones = false;
    public boolean isMakePhoto = false;
    public boolean JSendPhoneRobot = false;
    /**
     * When true, callDispatcher sends an RDTO request instead of dialing JDispPhone.
     */
    public boolean isRobotDriverToOperator = false;
    public boolean JShowEnterPIN = false;
    public int LimitOrders = 1;
    public int TaksaGroupCount = 0;
    public int TAKSA_GROUP = 0;
    public boolean OrderCreateGetTo = false;
    public String SERVERS_UPDATE_URL = "";
    /**
     * Server to try first. startTCPThread asks ServerList.getServerLastActive for it and falls
     * back to the first listed server.
     */
    public String SERVER_LAST_ACTIVE = "";
    public String Login = "";
    public String Password = "";
    public String AccountName = "Local";
    public boolean JUsePwdProp = false;
    public String JPwdProp = "";
    public String JServerURLStr = "";
    public String JServerAndroidApkVer = "";
    public int JPortPhotoServer = 0;
    public int TCPConnectionTimeOut = 15;
    public boolean TCPKeepAlive = true;
    /**
     * Number of sendNoop calls counted between two NOOP commands. A NOOP goes out on every
     * (NOOPINTERVAL + 1)-th call, so every 31st call with the default of 30.
     */
    public int NOOPINTERVAL = 30;
    /**
     * Multiplier for the forced-reconnect threshold in sendNoop; 0 disables the reconnect.
     */
    public int NOOPINTERVALCOUNT = 3;
    /**
     * Random key placed into the last NOOP command; NOOP_LAST_KEY_TIME holds System.nanoTime at
     * the moment it was sent.
     */
    public int NOOP_LAST_KEY = 0;
    public long NOOP_LAST_KEY_TIME = 0;
    /**
     * Reset to 0 by sendNoop when it forces a reconnect.
     */
    public int NOOP_LAST_PING = 0;
    public int JClientMainWindow = 0;
    public String ServerVersion = "";
    public int SocketState = 0;
    public boolean isADSsend = false;
    public boolean isDriverClientDisabledAppChecked = false;
    public int DriverUniKey = 0;
    public String balance = "";
    public String rating = "";
    public String GOV_NUMBER = "";
    public String CALLSIGN = "";
    public int WhereDriverZoneNumber = -1;
    public String WhereDriverZoneName = "";
    public int PROMOCODE = 0;
    public int DriverPhotoKey = 0;
    public String FA = "";
    public String IM = "";
    public String OT = "";
    public boolean isFree = true;
    public boolean isBan = false;
    public boolean isZoneLoad = false;
    public boolean isStatusLoad = false;
    public boolean JEnterPrice = false;
    public boolean isManualEnterPriceDriver = false;
    public boolean isAddressEditableByDriver = false;
    public String BanReason = "";
    public String v_date_end = "";
    public String QUEUE = "";
    public String SUBSCRIPTION_DATE_END = "";
    public int PHONEFD = 0;
    public int PHONEID = 0;
    public String PHONEIP = "";
    public String PHONEFP = "";
    /**
     * When 0, sendRequestFreeOrders returns false without sending anything.
     */
    public int JFreeZakaz = 0;
    public boolean JSetPlace = true;
    public boolean JCloseOtkaz = false;
    public boolean JShowCar = false;
    public boolean JSendMsg = true;
    /**
     * When true, setOrderState plays no order sound for a change to state 100.
     */
    public boolean JShowPrevZakaz = true;
    public boolean JOtkazOtZakaza = true;
    public boolean JShowHourZakaz = false;
    public boolean JShowKmZakaz = false;
    public boolean isOrderCreate = false;
    public boolean JShowBalance = false;
    public boolean JShowRating = false;
    public boolean JShowQueueNum = true;
    public boolean JSetFree = false;
    public boolean JSendAlert = true;
    public boolean JCheckAcceptZakaz = false;
    /**
     * Gates the ZPPP request in sendRequestPredvOrders.
     */
    public boolean JShowPredvList = false;
    public boolean JShowNewToAll = false;
    public boolean JisGPSManualSet = true;
    public String NationalCurrency = "руб";
    /**
     * Number dialed by callDispatcher; an empty string means no call is placed.
     */
    public String JDispPhone = "";
    public boolean JAutoMsgPassOrder = true;
    public boolean JShowCarsCount = true;
    public int JFreeOrdersListUpdateInterval = 10;
    public boolean TaximeterMinPriceShow = false;
    public boolean isRadioMessageToOperator = false;
    public boolean isRadioMessageToDriver = false;
    public boolean JisUniAcc = false;
    public boolean isUniAccLocal = true;
    public boolean isLoadFromResource = false;
    public boolean isLoadFromResourceLogin = false;
    public int PrevHourpay = 0;
    public String PrevVIPFIO = "";
    public String PrevPhone = "";
    public String PrevOrgName = "";
    public String PrevKmBeginHourPay = "";
    public String PrevKmEndHourPay = "";
    public String PrevDateBeginHourPay = "";
    public String PrevDateEndHourPay = "";
    public String PrevPrice = "";
    public String PrevFullTrace = "";
    public String PrevPREDV = "";
    public String PrevFines = "";
    public String PrevZakazRate = "";
    public String PrevDebt = "";
    public String PrevDiscountString = "";
    public String PrevPriceFull = "";
    public boolean PrevIsKmEnabled = false;
    public int PrevOTKAZCLIENTA = 0;
    public String OrderDetailJSON = "";
    public int NewPublishOrder = 0;
    public int NewPublishPhoneKey = 0;
    public float MinHourPrice = 0;
    public float JMinPrice = 0;
    public int OrderPlaceEnterKmBegin = 0;
    /**
     * Current order state, default 100. In changeOrderState, a queued change to 100 made while a
     * connection thread exists clears ZakazUniKey and sets this field directly instead of calling
     * setOrderState.
     */
    public int ZakazState = 100;
    public int ZakazStateShowRouteFrom = 13;
    /**
     * Calc type that calcTaximeterPoint switches to after sustained slow driving or satellite
     * loss.
     */
    public GpxCalcType taximeterHourPayCalcType = GpxCalcType.HOUR_PAY;
    /**
     * Key of the current order, 0 when there is none. Taximeter sums, counts and searches only
     * take segments whose orderKey equals it, and new segments are stamped with it.
     */
    public int ZakazUniKey = 0;
    public int OrderCarType = 0;
    public int ModuleTypeKey = 0;
    public String ZakazTaxiName = "";
    public String DataOrderInfoSelectTime = "";
    public Address addressFrom = new Address();
    public Address addressTo = new Address();
    /**
     * GetFinalPrice and GetFullPrice start from PriceFull when it is non-zero, otherwise from this
     * value.
     */
    public float Price = 0;
    public float PriceFull = 0;
    /**
     * Added to taximeter totals when isAddPreCalculatedPrice is set.
     */
    public float PreCalculatedPrice = 0;
    /**
     * Distance covered by the landing price. KM_LANDING segments continue until their summed count
     * reaches this value, then a km type takes over; 0 skips KM_LANDING in every switch below.
     */
    public float KmIncluded = 0;
    public String FullTrace = "";
    public int OSCOUNT = 0;
    public int OrderExitTypeCount = 0;
    public boolean IsKmHourPay = false;
    public boolean hourpay = false;
    public boolean isKmEnabled = false;
    /**
     * Makes GetFinalPrice and GetFullPrice use the taximeter sum, and allows auto-start in
     * setOrderState.
     */
    public boolean isTaximeter = false;
    public boolean isAddPreCalculatedPrice = false;
    public boolean isComplexEnabled = false;
    public boolean isEnterClientCard = false;
    public boolean isShowClientCard = true;
    public boolean isShowDiscount = true;
    public boolean isInterCity = false;
    public boolean isSpecial = false;
    public boolean isShowPreCalcRoute = false;
    public boolean showOtherDriverOnMap = false;
    public String VIPFIO = "";
    public String OrgName = "";
    public String KmBeginHourPay = "";
    public String KmEndHourPay = "";
    public String DateBeginHourPay = "";
    public String DateEndHourPay = "";
    public String DateTaxiWait = "";
    public String DateTaxiGo = "";
    public String DateBegin = "";
    public String LPSRCLOGO = "";
    public String Phone = "";
    public String PREDV = "";
    public long PredvBeginTime;
    public String ZakazRate = "";
    /**
     * Rate key passed to every GpxRateList lookup in this class.
     */
    public int OrderRate = 0;
    public RouteGeometry routeGeometryPreCalc;
    /**
     * Turns on the discount steps in GetFinalPrice and GetPriceWithDiscount.
     */
    public boolean isDiscount = false;
    public String DiscountString = "";
    /**
     * Points balance handed to DiscountsList.GetDiscountValuePoints.
     */
    public int POINTS = 0;
    public int Card = 0;
    public double CardSum = 0;
    public String CardNumber = "";
    public double CardActiveBalance = 0;
    public boolean CardisHasCash = false;
    /**
     * Minutes to the client; getTimerOrderStr counts down from this value when TimerType is 2.
     */
    public int TimeToClient = 0;
    public boolean isUseBankCardPayment = true;
    public boolean isBankCardPaymentFiscalization = false;
    public String BankCardPaymentDescription = "";
    public String BankCardAmount = "";
    public String BankCardRRN = "";
    public float OrderDistance = 0;
    /**
     * Connection thread, at most one per account: startTCPThread stops any existing thread before
     * creating the next. Null means not connected.
     */
    private ServerConnectionThread TCPThread = null;
    public ZonesList ZoneObject = null;
    public OrderStateList ZakazPlaceObject = null;
    public List<String> TimeToClientObject = new ArrayList<String>();
    public CarsList CarsObject = null;
    public SimpleOrdersList FreeOrderObject = null;
    public SimpleOrdersList MyOrdersObject = null;
    public SimpleOrdersList PredvOrderObject = null;
    /**
     * Shared message list; addMsgToList and sendRadioMessageState lock on it.
     */
    public List<DriverMessage> messagesList;
    public RatingsList RatingObject = null;
    public OtherServicesList OtherServicesObject = null;
    public DoubleList OrderExitTypesObject = null;
    public ZoneRectList ZoneRectListObject = null;
    public GpxRateList GPXRateListObject = null;
    public TaksaList TaksaListObject = null;
    public AdsList AdsListObject = null;
    /**
     * Queue of order-state commands waiting for the server. CacheOrderStateSetSync removes entries
     * by mobile key, and the queue is mirrored to ositem<accountInnerKey>.tmp.
     */
    public List<OrderStateDto> cacheOrderStateList;
    public AudioFileList AudioFileListObject;
    public DiscountsList DiscountsObject = null;
    public ServerList ServerList = null;
    public DriverMessagePatternsList DriverMessagePatternsObject = null;
    public MobileScreenPatternsList MobileScreenPatternsObject = null;
    /**
     * Cached actions that sendCacheActions re-sends; that method does not remove them.
     */
    public CacheActionsClass CacheActionsObject = null;
    public PhoneList PhoneListObject = null;
    public List<Street> StreetFastSelect = null;
    /**
     * Set by startTCPThread and cleared by stopTCPThread.
     */
    public boolean isThreadStart = false;
    /**
     * Minute choices filled by the constructor in ascending order: 5, 7, 10, 15, 20, 25, 30, 40
     * and 60.
     */
    public List<Integer> TimeToClientList = null;
    public List<String> DriverClientDisabledApp = null;
    public List<String> DriverClientDisabledAppNames = null;
    public List<RadioGroup> RadioGroupsList = null;
    public List<TaksaInfoGroup> TaksaInfoGroupList = null;
    /**
     * Taximeter segments in creation order; the last element is the open one that
     * calcTaximeterPoint updates. Most methods lock on this list while they scan it or add to it.
     */
    public List<GpxCalc> gpxCalcList;
    public RateList RateListObject = null;
    public RateOrderStateList RateOrderStateObject = null;
    /**
     * Identifies the account in broadcasts, in the three SimpleOrdersList instances, and in the
     * names of the two .tmp cache files.
     */
    public int accountInnerKey = -1;
    /**
     * Number of sendGPS calls skipped between two GPSS sends; 0 sends on every call.
     */
    public int JSaveGPSPeriod = 10;
    /**
     * Counts sendNoop calls since the last NOOP.
     */
    private int NOOPINTERVAL_SEC = 0;
    /**
     * Counts sendNoop calls; sendNoop resets it only when it forces a reconnect, which happens
     * once the value exceeds NOOPINTERVAL * NOOPINTERVALCOUNT.
     */
    public int NOOPINTERVAL_SEC_IN = 0;
    /**
     * Counter that makes GPXSaveUnSync do its work on every 11th call.
     */
    private int GPXSaveInterval = 0;
    /**
     * Counter that sendGPS compares with JSaveGPSPeriod.
     */
    public long SaveGPS_INTERVAL_SEC = 0;
    /**
     * Previous GPS latitude; startNewCalcType resets it and GPXPrevLon to 0 whenever a segment
     * starts.
     */
    public double GPXPrevLat = 0;
    public double GPXPrevLon = 0;
    /**
     * Order key of the newest segment restored by GPXLoadUnSync; stopTaximeter sets it back to 0.
     */
    public int LastOrderKeyTaximeter = 0;
    public GpxCalcType lastOrderTaximeterType = GpxCalcType.OTHER;
    /**
     * Zone key from the last rect lookup, or -1 when the position lies outside every rect in
     * ZoneRectListObject.
     */
    public int taximeterZoneByRect = -1;
    /**
     * Wall-clock start of the order timer in ms; 0 means no timer. setOrderState restarts it on
     * every state whose timer type is above 0.
     */
    public long TimerStart = 0;
    /**
     * System.nanoTime value taken when the order entered state 8, otherwise 0.
     */
    public long TimerStartTaxiGo = 0;
    /**
     * Set by setOrderState from the order-state list.
     */
    public int TimerType = 0;

    public void setADSsend(boolean ADSsend) {
        isADSsend = ADSsend;
    }

    public void setAccLLShowZones(boolean accLLShowZones) {
        AccLLShowZones = accLLShowZones;
    }

    public void setAccountInnerKey(int accountInnerKey) {
        this.accountInnerKey = accountInnerKey;
    }

    public void setAccountName(String accountName) {
        AccountName = accountName;
    }

    public void setAddPreCalculatedPrice(boolean addPreCalculatedPrice) {
        isAddPreCalculatedPrice = addPreCalculatedPrice;
    }

    public void setAddressEditableByDriver(boolean addressEditableByDriver) {
        isAddressEditableByDriver = addressEditableByDriver;
    }

    public void setAddressFrom(Address addressFrom) {
        this.addressFrom = addressFrom;
    }

    public void setAddressTo(Address addressTo) {
        this.addressTo = addressTo;
    }

    public void setAdsListObject(AdsList adsListObject) {
        AdsListObject = adsListObject;
    }

    public void setAudioFileListObject(AudioFileList audioFileListObject) {
        AudioFileListObject = audioFileListObject;
    }

    public void setAuth(boolean auth) {
        isAuth = auth;
    }

    public void setAutoStartGPS(boolean autoStartGPS) {
        isAutoStartGPS = autoStartGPS;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setBan(boolean ban) {
        isBan = ban;
    }

    public void setBanReason(String banReason) {
        BanReason = banReason;
    }

    public void setBankCardAmount(String bankCardAmount) {
        BankCardAmount = bankCardAmount;
    }

    public void setBankCardPaymentDescription(String bankCardPaymentDescription) {
        BankCardPaymentDescription = bankCardPaymentDescription;
    }

    public void setBankCardPaymentFiscalization(boolean bankCardPaymentFiscalization) {
        isBankCardPaymentFiscalization = bankCardPaymentFiscalization;
    }

    public void setBankCardRRN(String bankCardRRN) {
        BankCardRRN = bankCardRRN;
    }

    public void setCALLSIGN(String CALLSIGN) {
        this.CALLSIGN = CALLSIGN;
    }

    public void setCacheActionsObject(CacheActionsClass cacheActionsObject) {
        CacheActionsObject = cacheActionsObject;
    }

    public void setCacheOrderStateList(List<OrderStateDto> cacheOrderStateList) {
        this.cacheOrderStateList = cacheOrderStateList;
    }

    public void setCard(int card) {
        Card = card;
    }

    public void setCardActiveBalance(double cardActiveBalance) {
        CardActiveBalance = cardActiveBalance;
    }

    public void setCardNumber(String cardNumber) {
        CardNumber = cardNumber;
    }

    public void setCardSum(double cardSum) {
        CardSum = cardSum;
    }

    public void setCardisHasCash(boolean cardisHasCash) {
        CardisHasCash = cardisHasCash;
    }

    public void setCarsObject(CarsList carsObject) {
        CarsObject = carsObject;
    }

    public void setChangePhoneNumber(boolean changePhoneNumber) {
        isChangePhoneNumber = changePhoneNumber;
    }

    public void setClientRadiusTaximeterStart(int clientRadiusTaximeterStart) {
        ClientRadiusTaximeterStart = clientRadiusTaximeterStart;
    }

    public void setComplexEnabled(boolean complexEnabled) {
        isComplexEnabled = complexEnabled;
    }

    public void setDataOrderInfoSelectTime(String dataOrderInfoSelectTime) {
        DataOrderInfoSelectTime = dataOrderInfoSelectTime;
    }

    public void setDateBegin(String dateBegin) {
        DateBegin = dateBegin;
    }

    public void setDateBeginHourPay(String dateBeginHourPay) {
        DateBeginHourPay = dateBeginHourPay;
    }

    public void setDateEndHourPay(String dateEndHourPay) {
        DateEndHourPay = dateEndHourPay;
    }

    public void setDateTaxiGo(String dateTaxiGo) {
        DateTaxiGo = dateTaxiGo;
    }

    public void setDateTaxiWait(String dateTaxiWait) {
        DateTaxiWait = dateTaxiWait;
    }

    public void setDiscount(boolean discount) {
        isDiscount = discount;
    }

    public void setDiscountString(String discountString) {
        DiscountString = discountString;
    }

    public void setDiscountsObject(DiscountsList discountsObject) {
        DiscountsObject = discountsObject;
    }

    public void setDriverClientDisabledApp(List<String> driverClientDisabledApp) {
        DriverClientDisabledApp = driverClientDisabledApp;
    }

    public void setDriverClientDisabledAppChecked(boolean driverClientDisabledAppChecked) {
        isDriverClientDisabledAppChecked = driverClientDisabledAppChecked;
    }

    public void setDriverClientDisabledAppNames(List<String> driverClientDisabledAppNames) {
        DriverClientDisabledAppNames = driverClientDisabledAppNames;
    }

    public void setDriverMessagePatternsObject(DriverMessagePatternsList driverMessagePatternsObject) {
        DriverMessagePatternsObject = driverMessagePatternsObject;
    }

    public void setDriverPhotoKey(int driverPhotoKey) {
        DriverPhotoKey = driverPhotoKey;
    }

    public void setDriverUniKey(int driverUniKey) {
        DriverUniKey = driverUniKey;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public void setEnterClientCard(boolean enterClientCard) {
        isEnterClientCard = enterClientCard;
    }

    public void setFA(String FA) {
        this.FA = FA;
    }

    public void setFree(boolean free) {
        isFree = free;
    }

    public void setFreeOrderObject(SimpleOrdersList freeOrderObject) {
        FreeOrderObject = freeOrderObject;
    }

    public void setFullTrace(String fullTrace) {
        FullTrace = fullTrace;
    }

    public void setGOV_NUMBER(String GOV_NUMBER) {
        this.GOV_NUMBER = GOV_NUMBER;
    }

    public void setGPSLimitSpeedFrom(int GPSLimitSpeedFrom) {
        this.GPSLimitSpeedFrom = GPSLimitSpeedFrom;
    }

    public void setGPSLimitSpeedTo(int GPSLimitSpeedTo) {
        this.GPSLimitSpeedTo = GPSLimitSpeedTo;
    }

    public void setGPSLimitTimeFrom(int GPSLimitTimeFrom) {
        this.GPSLimitTimeFrom = GPSLimitTimeFrom;
    }

    public void setGPSLimitTimeTo(int GPSLimitTimeTo) {
        this.GPSLimitTimeTo = GPSLimitTimeTo;
    }

    public void setGPSNoSatTime(int GPSNoSatTime) {
        this.GPSNoSatTime = GPSNoSatTime;
    }

    public void setGPXPrevLat(double GPXPrevLat) {
        this.GPXPrevLat = GPXPrevLat;
    }

    public void setGPXPrevLon(double GPXPrevLon) {
        this.GPXPrevLon = GPXPrevLon;
    }

    public void setGPXRateListObject(GpxRateList GPXRateListObject) {
        this.GPXRateListObject = GPXRateListObject;
    }

    public void setGPXSaveInterval(int GPXSaveInterval) {
        this.GPXSaveInterval = GPXSaveInterval;
    }

    /**
     * Synchronized blocks here lock the list object the field holds at that moment, so the
     * replacement list becomes the new lock.
     */
    public void setGpxCalcList(List<GpxCalc> gpxCalcList) {
        this.gpxCalcList = gpxCalcList;
    }

    public void setHourPrice(float hourPrice) {
        HourPrice = hourPrice;
    }

    public void setHourpay(boolean hourpay) {
        this.hourpay = hourpay;
    }

    public void setIM(String IM) {
        this.IM = IM;
    }

    public void setInterCity(boolean interCity) {
        isInterCity = interCity;
    }

    public void setIsKmHourPay(boolean isKmHourPay) {
        IsKmHourPay = isKmHourPay;
    }

    public void setJAutoMsgPassOrder(boolean JAutoMsgPassOrder) {
        this.JAutoMsgPassOrder = JAutoMsgPassOrder;
    }

    public void setJCheckAcceptZakaz(boolean JCheckAcceptZakaz) {
        this.JCheckAcceptZakaz = JCheckAcceptZakaz;
    }

    public void setJClientMainWindow(int JClientMainWindow) {
        this.JClientMainWindow = JClientMainWindow;
    }

    public void setJCloseOtkaz(boolean JCloseOtkaz) {
        this.JCloseOtkaz = JCloseOtkaz;
    }

    public void setJDispPhone(String JDispPhone) {
        this.JDispPhone = JDispPhone;
    }

    public void setJEnterPrice(boolean JEnterPrice) {
        this.JEnterPrice = JEnterPrice;
    }

    public void setJFreeOrdersListUpdateInterval(int JFreeOrdersListUpdateInterval) {
        this.JFreeOrdersListUpdateInterval = JFreeOrdersListUpdateInterval;
    }

    public void setJFreeZakaz(int JFreeZakaz) {
        this.JFreeZakaz = JFreeZakaz;
    }

    public void setJGPSMaxMeters(int JGPSMaxMeters) {
        this.JGPSMaxMeters = JGPSMaxMeters;
    }

    public void setJGPSMaxSpeed(int JGPSMaxSpeed) {
        this.JGPSMaxSpeed = JGPSMaxSpeed;
    }

    public void setJGPSMinSpeed(int JGPSMinSpeed) {
        this.JGPSMinSpeed = JGPSMinSpeed;
    }

    public void setJGPSisFilterEnabled(boolean JGPSisFilterEnabled) {
        this.JGPSisFilterEnabled = JGPSisFilterEnabled;
    }

    public void setJMinPrice(float JMinPrice) {
        this.JMinPrice = JMinPrice;
    }

    public void setJOtkazOtZakaza(boolean JOtkazOtZakaza) {
        this.JOtkazOtZakaza = JOtkazOtZakaza;
    }

    public void setJPortPhotoServer(int JPortPhotoServer) {
        this.JPortPhotoServer = JPortPhotoServer;
    }

    public void setJPwdProp(String JPwdProp) {
        this.JPwdProp = JPwdProp;
    }

    public void setJSaveGPSPeriod(int JSaveGPSPeriod) {
        this.JSaveGPSPeriod = JSaveGPSPeriod;
    }

    public void setJSendAlert(boolean JSendAlert) {
        this.JSendAlert = JSendAlert;
    }

    public void setJSendMsg(boolean JSendMsg) {
        this.JSendMsg = JSendMsg;
    }

    public void setJSendPhoneRobot(boolean JSendPhoneRobot) {
        this.JSendPhoneRobot = JSendPhoneRobot;
    }

    public void setJServerAndroidApkVer(String JServerAndroidApkVer) {
        this.JServerAndroidApkVer = JServerAndroidApkVer;
    }

    public void setJServerURLStr(String JServerURLStr) {
        this.JServerURLStr = JServerURLStr;
    }

    public void setJSetFree(boolean JSetFree) {
        this.JSetFree = JSetFree;
    }

    public void setJSetPlace(boolean JSetPlace) {
        this.JSetPlace = JSetPlace;
    }

    public void setJShowBalance(boolean JShowBalance) {
        this.JShowBalance = JShowBalance;
    }

    public void setJShowCar(boolean JShowCar) {
        this.JShowCar = JShowCar;
    }

    public void setJShowCarsCount(boolean JShowCarsCount) {
        this.JShowCarsCount = JShowCarsCount;
    }

    public void setJShowEnterPIN(boolean JShowEnterPIN) {
        this.JShowEnterPIN = JShowEnterPIN;
    }

    public void setJShowHourZakaz(boolean JShowHourZakaz) {
        this.JShowHourZakaz = JShowHourZakaz;
    }

    public void setJShowKmZakaz(boolean JShowKmZakaz) {
        this.JShowKmZakaz = JShowKmZakaz;
    }

    public void setJShowNewToAll(boolean JShowNewToAll) {
        this.JShowNewToAll = JShowNewToAll;
    }

    public void setJShowPredvList(boolean JShowPredvList) {
        this.JShowPredvList = JShowPredvList;
    }

    public void setJShowPrevZakaz(boolean JShowPrevZakaz) {
        this.JShowPrevZakaz = JShowPrevZakaz;
    }

    public void setJShowQueueNum(boolean JShowQueueNum) {
        this.JShowQueueNum = JShowQueueNum;
    }

    public void setJShowRating(boolean JShowRating) {
        this.JShowRating = JShowRating;
    }

    public void setJShowTaximeterStart(boolean JShowTaximeterStart) {
        this.JShowTaximeterStart = JShowTaximeterStart;
    }

    public void setJShowTaximeterStop(boolean JShowTaximeterStop) {
        this.JShowTaximeterStop = JShowTaximeterStop;
    }

    public void setJUsePwdProp(boolean JUsePwdProp) {
        this.JUsePwdProp = JUsePwdProp;
    }

    public void setJisGPSManualSet(boolean JisGPSManualSet) {
        this.JisGPSManualSet = JisGPSManualSet;
    }

    public void setJisUniAcc(boolean JisUniAcc) {
        this.JisUniAcc = JisUniAcc;
    }

    public void setKmBeginHourPay(String kmBeginHourPay) {
        KmBeginHourPay = kmBeginHourPay;
    }

    public void setKmEnabled(boolean kmEnabled) {
        isKmEnabled = kmEnabled;
    }

    public void setKmEndHourPay(String kmEndHourPay) {
        KmEndHourPay = kmEndHourPay;
    }

    public void setKmIncluded(float kmIncluded) {
        KmIncluded = kmIncluded;
    }

    public void setLPSRCLOGO(String LPSRCLOGO) {
        this.LPSRCLOGO = LPSRCLOGO;
    }

    public void setLastOrderKeyTaximeter(int lastOrderKeyTaximeter) {
        LastOrderKeyTaximeter = lastOrderKeyTaximeter;
    }

    public void setLastOrderTaximeterType(GpxCalcType lastOrderTaximeterType) {
        this.lastOrderTaximeterType = lastOrderTaximeterType;
    }

    public void setLimitOrders(int limitOrders) {
        LimitOrders = limitOrders;
    }

    public void setLoadFromResource(boolean loadFromResource) {
        isLoadFromResource = loadFromResource;
    }

    public void setLoadFromResourceLogin(boolean loadFromResourceLogin) {
        isLoadFromResourceLogin = loadFromResourceLogin;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public void setLogin(String login) {
        Login = login;
    }

    public void setMakePhoto(boolean makePhoto) {
        isMakePhoto = makePhoto;
    }

    public void setManualEnterPriceDriver(boolean manualEnterPriceDriver) {
        isManualEnterPriceDriver = manualEnterPriceDriver;
    }

    public void setMessagesList(List<DriverMessage> messagesList) {
        this.messagesList = messagesList;
    }

    public void setMinHourPrice(float minHourPrice) {
        MinHourPrice = minHourPrice;
    }

    public void setMobileScreenPatternsObject(MobileScreenPatternsList mobileScreenPatternsObject) {
        MobileScreenPatternsObject = mobileScreenPatternsObject;
    }

    public void setModuleTypeKey(int moduleTypeKey) {
        ModuleTypeKey = moduleTypeKey;
    }

    public void setMyOrdersObject(SimpleOrdersList myOrdersObject) {
        MyOrdersObject = myOrdersObject;
    }

    public void setNOOPINTERVAL(int NOOPINTERVAL) {
        this.NOOPINTERVAL = NOOPINTERVAL;
    }

    public void setNOOPINTERVALCOUNT(int NOOPINTERVALCOUNT) {
        this.NOOPINTERVALCOUNT = NOOPINTERVALCOUNT;
    }

    public void setNOOPINTERVAL_SEC(int NOOPINTERVAL_SEC) {
        this.NOOPINTERVAL_SEC = NOOPINTERVAL_SEC;
    }

    public void setNOOPINTERVAL_SEC_IN(int NOOPINTERVAL_SEC_IN) {
        this.NOOPINTERVAL_SEC_IN = NOOPINTERVAL_SEC_IN;
    }

    public void setNOOP_LAST_KEY(int NOOP_LAST_KEY) {
        this.NOOP_LAST_KEY = NOOP_LAST_KEY;
    }

    public void setNOOP_LAST_KEY_TIME(long NOOP_LAST_KEY_TIME) {
        this.NOOP_LAST_KEY_TIME = NOOP_LAST_KEY_TIME;
    }

    public void setNOOP_LAST_PING(int NOOP_LAST_PING) {
        this.NOOP_LAST_PING = NOOP_LAST_PING;
    }

    public void setNationalCurrency(String nationalCurrency) {
        NationalCurrency = nationalCurrency;
    }

    public void setNewPublishOrder(int newPublishOrder) {
        NewPublishOrder = newPublishOrder;
    }

    public void setNewPublishPhoneKey(int newPublishPhoneKey) {
        NewPublishPhoneKey = newPublishPhoneKey;
    }

    public void setOSCOUNT(int OSCOUNT) {
        this.OSCOUNT = OSCOUNT;
    }

    public void setOT(String OT) {
        this.OT = OT;
    }

    public void setOneKmHourPrice(float oneKmHourPrice) {
        OneKmHourPrice = oneKmHourPrice;
    }

    public void setOrderCarType(int orderCarType) {
        OrderCarType = orderCarType;
    }

    public void setOrderCreate(boolean orderCreate) {
        isOrderCreate = orderCreate;
    }

    public void setOrderCreateGetTo(boolean orderCreateGetTo) {
        OrderCreateGetTo = orderCreateGetTo;
    }

    public void setOrderDetailJSON(String orderDetailJSON) {
        OrderDetailJSON = orderDetailJSON;
    }

    public void setOrderDistance(float orderDistance) {
        OrderDistance = orderDistance;
    }

    public void setOrderExitTypeCount(int orderExitTypeCount) {
        OrderExitTypeCount = orderExitTypeCount;
    }

    public void setOrderExitTypesObject(DoubleList orderExitTypesObject) {
        OrderExitTypesObject = orderExitTypesObject;
    }

    public void setOrderPlaceEnterKmBegin(int orderPlaceEnterKmBegin) {
        OrderPlaceEnterKmBegin = orderPlaceEnterKmBegin;
    }

    public void setOrderRate(int orderRate) {
        OrderRate = orderRate;
    }

    public void setOrgName(String orgName) {
        OrgName = orgName;
    }

    public void setOtherServicesObject(OtherServicesList otherServicesObject) {
        OtherServicesObject = otherServicesObject;
    }

    public void setPHONEFD(int PHONEFD) {
        this.PHONEFD = PHONEFD;
    }

    public void setPHONEFP(String PHONEFP) {
        this.PHONEFP = PHONEFP;
    }

    public void setPHONEID(int PHONEID) {
        this.PHONEID = PHONEID;
    }

    public void setPHONEIP(String PHONEIP) {
        this.PHONEIP = PHONEIP;
    }

    public void setPOINTS(int POINTS) {
        this.POINTS = POINTS;
    }

    public void setPREDV(String PREDV) {
        this.PREDV = PREDV;
    }

    public void setPROMOCODE(int PROMOCODE) {
        this.PROMOCODE = PROMOCODE;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public void setPhoneListObject(PhoneList phoneListObject) {
        PhoneListObject = phoneListObject;
    }

    public void setPreCalculatedPrice(float preCalculatedPrice) {
        PreCalculatedPrice = preCalculatedPrice;
    }

    public void setPredvBeginTime(long predvBeginTime) {
        PredvBeginTime = predvBeginTime;
    }

    public void setPredvOrderObject(SimpleOrdersList predvOrderObject) {
        PredvOrderObject = predvOrderObject;
    }

    public void setPrevDateBeginHourPay(String prevDateBeginHourPay) {
        PrevDateBeginHourPay = prevDateBeginHourPay;
    }

    public void setPrevDateEndHourPay(String prevDateEndHourPay) {
        PrevDateEndHourPay = prevDateEndHourPay;
    }

    public void setPrevDebt(String prevDebt) {
        PrevDebt = prevDebt;
    }

    public void setPrevDiscountString(String prevDiscountString) {
        PrevDiscountString = prevDiscountString;
    }

    public void setPrevFines(String prevFines) {
        PrevFines = prevFines;
    }

    public void setPrevFullTrace(String prevFullTrace) {
        PrevFullTrace = prevFullTrace;
    }

    public void setPrevHourpay(int prevHourpay) {
        PrevHourpay = prevHourpay;
    }

    public void setPrevIsKmEnabled(boolean prevIsKmEnabled) {
        PrevIsKmEnabled = prevIsKmEnabled;
    }

    public void setPrevKmBeginHourPay(String prevKmBeginHourPay) {
        PrevKmBeginHourPay = prevKmBeginHourPay;
    }

    public void setPrevKmEndHourPay(String prevKmEndHourPay) {
        PrevKmEndHourPay = prevKmEndHourPay;
    }

    public void setPrevOTKAZCLIENTA(int prevOTKAZCLIENTA) {
        PrevOTKAZCLIENTA = prevOTKAZCLIENTA;
    }

    public void setPrevOrgName(String prevOrgName) {
        PrevOrgName = prevOrgName;
    }

    public void setPrevPREDV(String prevPREDV) {
        PrevPREDV = prevPREDV;
    }

    public void setPrevPhone(String prevPhone) {
        PrevPhone = prevPhone;
    }

    public void setPrevPrice(String prevPrice) {
        PrevPrice = prevPrice;
    }

    public void setPrevPriceFull(String prevPriceFull) {
        PrevPriceFull = prevPriceFull;
    }

    public void setPrevVIPFIO(String prevVIPFIO) {
        PrevVIPFIO = prevVIPFIO;
    }

    public void setPrevZakazRate(String prevZakazRate) {
        PrevZakazRate = prevZakazRate;
    }

    public void setPrice(float price) {
        Price = price;
    }

    public void setPriceFull(float priceFull) {
        PriceFull = priceFull;
    }

    public void setPriceLanding(float priceLanding) {
        PriceLanding = priceLanding;
    }

    public void setPriceRoundMethod(int priceRoundMethod) {
        PriceRoundMethod = priceRoundMethod;
    }

    public void setPriceRoundType(int priceRoundType) {
        PriceRoundType = priceRoundType;
    }

    public void setPriceRoundValue(int priceRoundValue) {
        PriceRoundValue = priceRoundValue;
    }

    public void setQUEUE(String QUEUE) {
        this.QUEUE = QUEUE;
    }

    public void setRadioGroupsList(List<RadioGroup> radioGroupsList) {
        RadioGroupsList = radioGroupsList;
    }

    public void setRadioMessageToDriver(boolean radioMessageToDriver) {
        isRadioMessageToDriver = radioMessageToDriver;
    }

    public void setRadioMessageToOperator(boolean radioMessageToOperator) {
        isRadioMessageToOperator = radioMessageToOperator;
    }

    public void setRateListObject(RateList rateListObject) {
        RateListObject = rateListObject;
    }

    public void setRateOrderStateObject(RateOrderStateList rateOrderStateObject) {
        RateOrderStateObject = rateOrderStateObject;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setRatingObject(RatingsList ratingObject) {
        RatingObject = ratingObject;
    }

    public void setRobotDriverToOperator(boolean robotDriverToOperator) {
        isRobotDriverToOperator = robotDriverToOperator;
    }

    public void setRouteGeometryPreCalc(RouteGeometry routeGeometryPreCalc) {
        this.routeGeometryPreCalc = routeGeometryPreCalc;
    }

    public void setSERVERS_UPDATE_URL(String SERVERS_UPDATE_URL) {
        this.SERVERS_UPDATE_URL = SERVERS_UPDATE_URL;
    }

    public void setSERVER_LAST_ACTIVE(String SERVER_LAST_ACTIVE) {
        this.SERVER_LAST_ACTIVE = SERVER_LAST_ACTIVE;
    }

    public void setSUBSCRIPTION_DATE_END(String SUBSCRIPTION_DATE_END) {
        this.SUBSCRIPTION_DATE_END = SUBSCRIPTION_DATE_END;
    }

    /**
     * Takes a System.nanoTime value or 0, the same scale calcTaximeterPoint subtracts it from.
     */
    public void setSatUnAvailable(long satUnAvailable) {
        SatUnAvailable = satUnAvailable;
    }

    public void setSaveGPS_INTERVAL_SEC(long saveGPS_INTERVAL_SEC) {
        SaveGPS_INTERVAL_SEC = saveGPS_INTERVAL_SEC;
    }

    public void setServerList(ServerList serverList) {
        ServerList = serverList;
    }

    public void setServerTimeDiff(long serverTimeDiff) {
        ServerTimeDiff = serverTimeDiff;
    }

    public void setServerVersion(String serverVersion) {
        ServerVersion = serverVersion;
    }

    public void setShowClientCard(boolean showClientCard) {
        isShowClientCard = showClientCard;
    }

    public void setShowDiscount(boolean showDiscount) {
        isShowDiscount = showDiscount;
    }

    public void setShowGPSUnavailable(boolean showGPSUnavailable) {
        isShowGPSUnavailable = showGPSUnavailable;
    }

    public void setShowOtherDriverOnMap(boolean showOtherDriverOnMap) {
        this.showOtherDriverOnMap = showOtherDriverOnMap;
    }

    public void setShowPreCalcRoute(boolean showPreCalcRoute) {
        isShowPreCalcRoute = showPreCalcRoute;
    }

    public void setSocketState(int socketState) {
        SocketState = socketState;
    }

    public void setSpecial(boolean special) {
        isSpecial = special;
    }

    public void setStatusLoad(boolean statusLoad) {
        isStatusLoad = statusLoad;
    }

    public void setStopPrice(float stopPrice) {
        StopPrice = stopPrice;
    }

    public void setStopPriceSwitch(int stopPriceSwitch) {
        StopPriceSwitch = stopPriceSwitch;
    }

    public void setStreetFastSelect(List<Street> streetFastSelect) {
        StreetFastSelect = streetFastSelect;
    }

    public void setTAKSA_GROUP(int TAKSA_GROUP) {
        this.TAKSA_GROUP = TAKSA_GROUP;
    }

    public void setTCPConnectionTimeOut(int TCPConnectionTimeOut) {
        this.TCPConnectionTimeOut = TCPConnectionTimeOut;
    }

    public void setTCPKeepAlive(boolean TCPKeepAlive) {
        this.TCPKeepAlive = TCPKeepAlive;
    }

    /**
     * Replaces the reference only. Unlike startTCPThread, it does not stop a previous thread and
     * does not touch isThreadStart.
     */
    public void setTCPThread(ServerConnectionThread TCPThread) {
        this.TCPThread = TCPThread;
    }

    public void setTaksaGroupCount(int taksaGroupCount) {
        TaksaGroupCount = taksaGroupCount;
    }

    public void setTaksaInfoGroupList(List<TaksaInfoGroup> taksaInfoGroupList) {
        TaksaInfoGroupList = taksaInfoGroupList;
    }

    public void setTaksaListObject(TaksaList taksaListObject) {
        TaksaListObject = taksaListObject;
    }

    public void setTaximeter(boolean taximeter) {
        isTaximeter = taximeter;
    }

    public void setTaximeterHourPayCalcType(GpxCalcType taximeterHourPayCalcType) {
        this.taximeterHourPayCalcType = taximeterHourPayCalcType;
    }

    public void setTaximeterMinPrice(float taximeterMinPrice) {
        TaximeterMinPrice = taximeterMinPrice;
    }

    public void setTaximeterMinPriceShow(boolean taximeterMinPriceShow) {
        TaximeterMinPriceShow = taximeterMinPriceShow;
    }

    public void setTaximeterProcess(boolean taximeterProcess) {
        isTaximeterProcess = taximeterProcess;
    }

    public void setTaximeterStartGPXCalcType(GpxCalcType taximeterStartGPXCalcType) {
        this.taximeterStartGPXCalcType = taximeterStartGPXCalcType;
    }

    public void setTaximeterStartZakazPlaceBegin(int taximeterStartZakazPlaceBegin) {
        this.taximeterStartZakazPlaceBegin = taximeterStartZakazPlaceBegin;
    }

    public void setTaximeterZoneByRect(int taximeterZoneByRect) {
        this.taximeterZoneByRect = taximeterZoneByRect;
    }

    public void setThreadStart(boolean threadStart) {
        isThreadStart = threadStart;
    }

    public void setTimeToClient(int timeToClient) {
        TimeToClient = timeToClient;
    }

    public void setTimeToClientList(List<Integer> timeToClientList) {
        TimeToClientList = timeToClientList;
    }

    public void setTimeToClientObject(List<String> timeToClientObject) {
        TimeToClientObject = timeToClientObject;
    }

    public void setTimerStart(long timerStart) {
        TimerStart = timerStart;
    }

    public void setTimerStartTaxiGo(long timerStartTaxiGo) {
        TimerStartTaxiGo = timerStartTaxiGo;
    }

    public void setTimerType(int timerType) {
        TimerType = timerType;
    }

    public void setUniAccLocal(boolean uniAccLocal) {
        isUniAccLocal = uniAccLocal;
    }

    public void setUseBankCardPayment(boolean useBankCardPayment) {
        isUseBankCardPayment = useBankCardPayment;
    }

    public void setVIPFIO(String VIPFIO) {
        this.VIPFIO = VIPFIO;
    }

    public void setV_date_end(String v_date_end) {
        this.v_date_end = v_date_end;
    }

    public void setWhereDriverZoneName(String whereDriverZoneName) {
        WhereDriverZoneName = whereDriverZoneName;
    }

    public void setWhereDriverZoneNumber(int whereDriverZoneNumber) {
        WhereDriverZoneNumber = whereDriverZoneNumber;
    }

    public void setZakazPlaceObject(OrderStateList zakazPlaceObject) {
        ZakazPlaceObject = zakazPlaceObject;
    }

    public void setZakazRate(String zakazRate) {
        ZakazRate = zakazRate;
    }

    public void setZakazState(int zakazState) {
        ZakazState = zakazState;
    }

    public void setZakazStateShowRouteFrom(int zakazStateShowRouteFrom) {
        ZakazStateShowRouteFrom = zakazStateShowRouteFrom;
    }

    public void setZakazTaxiName(String zakazTaxiName) {
        ZakazTaxiName = zakazTaxiName;
    }

    public void setZakazUniKey(int zakazUniKey) {
        ZakazUniKey = zakazUniKey;
    }

    public void setZoneLoad(boolean zoneLoad) {
        isZoneLoad = zoneLoad;
    }

    public void setZoneObject(ZonesList zoneObject) {
        ZoneObject = zoneObject;
    }

    public void setZoneRectListObject(ZoneRectList zoneRectListObject) {
        ZoneRectListObject = zoneRectListObject;
    }

    /**
     * Returns the live list; outside code should lock on it before iterating, as the methods here
     * do.
     */
    public List<GpxCalc> getGpxCalcList() {
        return gpxCalcList;
    }

    /**
     * Creates empty instances for nearly every list so later methods can use them without null
     * checks; PhoneListObject stays null. The three SimpleOrdersList objects receive the account
     * key, and AudioFileList receives this account.
     */
    public DriverAccount(int newAccountInnerKey) {
        super();
        accountInnerKey = newAccountInnerKey;
        routeGeometryPreCalc = new RouteGeometry();
        ZoneObject = new ZonesList();
        ZakazPlaceObject = new OrderStateList();
        FreeOrderObject = new SimpleOrdersList(newAccountInnerKey);
        MyOrdersObject = new SimpleOrdersList(newAccountInnerKey);
        messagesList = new ArrayList<DriverMessage>();
        PredvOrderObject = new SimpleOrdersList(newAccountInnerKey);
        CarsObject = new CarsList();
        OtherServicesObject = new OtherServicesList();
        OrderExitTypesObject = new DoubleList();
        ServerList = new ServerList();
        ZoneRectListObject = new ZoneRectList();
        TaksaListObject = new TaksaList();
        AdsListObject = new AdsList();
        RateListObject = new RateList();
        RateOrderStateObject = new RateOrderStateList();
        cacheOrderStateList = new ArrayList<OrderStateDto>();
        DriverClientDisabledApp = new ArrayList<String>();
        DriverClientDisabledAppNames = new ArrayList<String>();
        AudioFileListObject = new AudioFileList(this);
        DriverMessagePatternsObject = new DriverMessagePatternsList();
        MobileScreenPatternsObject = new MobileScreenPatternsList();
        CacheActionsObject = new CacheActionsClass();
        StreetFastSelect = new ArrayList<Street>();
        RadioGroupsList = new ArrayList<RadioGroup>();
        TaksaInfoGroupList = new ArrayList<TaksaInfoGroup>();
        RatingObject = new RatingsList();
        TimeToClientList = new ArrayList<Integer>();
        TimeToClientList.add(5);
        TimeToClientList.add(7);
        TimeToClientList.add(10);
        TimeToClientList.add(15);
        TimeToClientList.add(20);
        TimeToClientList.add(25);
        TimeToClientList.add(30);
        TimeToClientList.add(40);
        TimeToClientList.add(60);
        gpxCalcList = new ArrayList<GpxCalc>();
        GPXRateListObject = new GpxRateList();
        DiscountsObject = new DiscountsList();
        LogUtils.log("Constructor DriverAccount " + Integer.toString(newAccountInnerKey));
    }

    public boolean isAuth() {
        return isAuth;
    }

    public boolean isTaximeterProcess() {
        return isTaximeterProcess;
    }

    public boolean isJShowTaximeterStart() {
        return JShowTaximeterStart;
    }

    public boolean isJShowTaximeterStop() {
        return JShowTaximeterStop;
    }

    public int getGPSLimitSpeedTo() {
        return GPSLimitSpeedTo;
    }

    public int getGPSLimitTimeTo() {
        return GPSLimitTimeTo;
    }

    public int getGPSLimitSpeedFrom() {
        return GPSLimitSpeedFrom;
    }

    public int getGPSLimitTimeFrom() {
        return GPSLimitTimeFrom;
    }

    public int getGPSNoSatTime() {
        return GPSNoSatTime;
    }

    public boolean isAutoStartGPS() {
        return isAutoStartGPS;
    }

    public int getTaximeterStartZakazPlaceBegin() {
        return taximeterStartZakazPlaceBegin;
    }

    public GpxCalcType getTaximeterStartGPXCalcType() {
        return taximeterStartGPXCalcType;
    }

    public int getClientRadiusTaximeterStart() {
        return ClientRadiusTaximeterStart;
    }

    public long getServerTimeDiff() {
        return ServerTimeDiff;
    }

    public boolean isShowGPSUnavailable() {
        return isShowGPSUnavailable;
    }

    public boolean isChangePhoneNumber() {
        return isChangePhoneNumber;
    }

    public float getPriceLanding() {
        return PriceLanding;
    }

    public float getStopPrice() {
        return StopPrice;
    }

    public int getStopPriceSwitch() {
        return StopPriceSwitch;
    }

    public float getHourPrice() {
        return HourPrice;
    }

    public float getOneKmHourPrice() {
        return OneKmHourPrice;
    }

    public int getPriceRoundType() {
        return PriceRoundType;
    }

    public int getPriceRoundMethod() {
        return PriceRoundMethod;
    }

    public int getPriceRoundValue() {
        return PriceRoundValue;
    }

    public float getTaximeterMinPrice() {
        return TaximeterMinPrice;
    }

    public boolean isJGPSisFilterEnabled() {
        return JGPSisFilterEnabled;
    }

    public int getJGPSMaxSpeed() {
        return JGPSMaxSpeed;
    }

    public int getJGPSMinSpeed() {
        return JGPSMinSpeed;
    }

    public int getJGPSMaxMeters() {
        return JGPSMaxMeters;
    }

    public long getSatUnAvailable() {
        return SatUnAvailable;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public boolean isAccLLShowZones() {
        return AccLLShowZones;
    }

    public boolean isMakePhoto() {
        return isMakePhoto;
    }

    public boolean isJSendPhoneRobot() {
        return JSendPhoneRobot;
    }

    public boolean isRobotDriverToOperator() {
        return isRobotDriverToOperator;
    }

    public boolean isJShowEnterPIN() {
        return JShowEnterPIN;
    }

    public int getLimitOrders() {
        return LimitOrders;
    }

    public int getTaksaGroupCount() {
        return TaksaGroupCount;
    }

    public int getTAKSA_GROUP() {
        return TAKSA_GROUP;
    }

    public boolean isOrderCreateGetTo() {
        return OrderCreateGetTo;
    }

    public String getSERVERS_UPDATE_URL() {
        return SERVERS_UPDATE_URL;
    }

    public String getSERVER_LAST_ACTIVE() {
        return SERVER_LAST_ACTIVE;
    }

    public String getLogin() {
        return Login;
    }

    public String getPassword() {
        return Password;
    }

    public String getAccountName() {
        return AccountName;
    }

    public boolean isJUsePwdProp() {
        return JUsePwdProp;
    }

    public String getJPwdProp() {
        return JPwdProp;
    }

    public String getJServerURLStr() {
        return JServerURLStr;
    }

    public String getJServerAndroidApkVer() {
        return JServerAndroidApkVer;
    }

    public int getJPortPhotoServer() {
        return JPortPhotoServer;
    }

    public int getTCPConnectionTimeOut() {
        return TCPConnectionTimeOut;
    }

    public boolean isTCPKeepAlive() {
        return TCPKeepAlive;
    }

    public int getNOOPINTERVAL() {
        return NOOPINTERVAL;
    }

    public int getNOOPINTERVALCOUNT() {
        return NOOPINTERVALCOUNT;
    }

    public int getNOOP_LAST_KEY() {
        return NOOP_LAST_KEY;
    }

    public long getNOOP_LAST_KEY_TIME() {
        return NOOP_LAST_KEY_TIME;
    }

    public int getNOOP_LAST_PING() {
        return NOOP_LAST_PING;
    }

    public int getJClientMainWindow() {
        return JClientMainWindow;
    }

    public String getServerVersion() {
        return ServerVersion;
    }

    public int getSocketState() {
        return SocketState;
    }

    public boolean isADSsend() {
        return isADSsend;
    }

    public boolean isDriverClientDisabledAppChecked() {
        return isDriverClientDisabledAppChecked;
    }

    public int getDriverUniKey() {
        return DriverUniKey;
    }

    public String getBalance() {
        return balance;
    }

    public String getRating() {
        return rating;
    }

    public String getGOV_NUMBER() {
        return GOV_NUMBER;
    }

    public String getCALLSIGN() {
        return CALLSIGN;
    }

    public int getWhereDriverZoneNumber() {
        return WhereDriverZoneNumber;
    }

    public String getWhereDriverZoneName() {
        return WhereDriverZoneName;
    }

    public int getPROMOCODE() {
        return PROMOCODE;
    }

    public int getDriverPhotoKey() {
        return DriverPhotoKey;
    }

    public String getFA() {
        return FA;
    }

    public String getIM() {
        return IM;
    }

    public String getOT() {
        return OT;
    }

    public boolean isFree() {
        return isFree;
    }

    public boolean isBan() {
        return isBan;
    }

    public boolean isZoneLoad() {
        return isZoneLoad;
    }

    public boolean isStatusLoad() {
        return isStatusLoad;
    }

    public boolean isJEnterPrice() {
        return JEnterPrice;
    }

    public boolean isManualEnterPriceDriver() {
        return isManualEnterPriceDriver;
    }

    public boolean isAddressEditableByDriver() {
        return isAddressEditableByDriver;
    }

    public String getBanReason() {
        return BanReason;
    }

    public String getV_date_end() {
        return v_date_end;
    }

    public String getQUEUE() {
        return QUEUE;
    }

    public String getSUBSCRIPTION_DATE_END() {
        return SUBSCRIPTION_DATE_END;
    }

    public int getPHONEFD() {
        return PHONEFD;
    }

    public int getPHONEID() {
        return PHONEID;
    }

    public String getPHONEIP() {
        return PHONEIP;
    }

    public String getPHONEFP() {
        return PHONEFP;
    }

    public int getJFreeZakaz() {
        return JFreeZakaz;
    }

    public boolean isJSetPlace() {
        return JSetPlace;
    }

    public boolean isJCloseOtkaz() {
        return JCloseOtkaz;
    }

    public boolean isJShowCar() {
        return JShowCar;
    }

    public boolean isJSendMsg() {
        return JSendMsg;
    }

    public boolean isJShowPrevZakaz() {
        return JShowPrevZakaz;
    }

    public boolean isJOtkazOtZakaza() {
        return JOtkazOtZakaza;
    }

    public boolean isJShowHourZakaz() {
        return JShowHourZakaz;
    }

    public boolean isJShowKmZakaz() {
        return JShowKmZakaz;
    }

    public boolean isOrderCreate() {
        return isOrderCreate;
    }

    public boolean isJShowBalance() {
        return JShowBalance;
    }

    public boolean isJShowRating() {
        return JShowRating;
    }

    public boolean isJShowQueueNum() {
        return JShowQueueNum;
    }

    public boolean isJSetFree() {
        return JSetFree;
    }

    public boolean isJSendAlert() {
        return JSendAlert;
    }

    public boolean isJCheckAcceptZakaz() {
        return JCheckAcceptZakaz;
    }

    public boolean isJShowPredvList() {
        return JShowPredvList;
    }

    public boolean isJShowNewToAll() {
        return JShowNewToAll;
    }

    public boolean isJisGPSManualSet() {
        return JisGPSManualSet;
    }

    public String getNationalCurrency() {
        return NationalCurrency;
    }

    public String getJDispPhone() {
        return JDispPhone;
    }

    public boolean isJAutoMsgPassOrder() {
        return JAutoMsgPassOrder;
    }

    public boolean isJShowCarsCount() {
        return JShowCarsCount;
    }

    public int getJFreeOrdersListUpdateInterval() {
        return JFreeOrdersListUpdateInterval;
    }

    public boolean isTaximeterMinPriceShow() {
        return TaximeterMinPriceShow;
    }

    public boolean isRadioMessageToOperator() {
        return isRadioMessageToOperator;
    }

    public boolean isRadioMessageToDriver() {
        return isRadioMessageToDriver;
    }

    public boolean isJisUniAcc() {
        return JisUniAcc;
    }

    public boolean isUniAccLocal() {
        return isUniAccLocal;
    }

    public boolean isLoadFromResource() {
        return isLoadFromResource;
    }

    public boolean isLoadFromResourceLogin() {
        return isLoadFromResourceLogin;
    }

    public int getPrevHourpay() {
        return PrevHourpay;
    }

    public String getPrevVIPFIO() {
        return PrevVIPFIO;
    }

    public String getPrevPhone() {
        return PrevPhone;
    }

    public String getPrevOrgName() {
        return PrevOrgName;
    }

    public String getPrevKmBeginHourPay() {
        return PrevKmBeginHourPay;
    }

    public String getPrevKmEndHourPay() {
        return PrevKmEndHourPay;
    }

    public String getPrevDateBeginHourPay() {
        return PrevDateBeginHourPay;
    }

    public String getPrevDateEndHourPay() {
        return PrevDateEndHourPay;
    }

    public String getPrevPrice() {
        return PrevPrice;
    }

    public String getPrevFullTrace() {
        return PrevFullTrace;
    }

    public String getPrevPREDV() {
        return PrevPREDV;
    }

    public String getPrevFines() {
        return PrevFines;
    }

    public String getPrevZakazRate() {
        return PrevZakazRate;
    }

    public String getPrevDebt() {
        return PrevDebt;
    }

    public String getPrevDiscountString() {
        return PrevDiscountString;
    }

    public String getPrevPriceFull() {
        return PrevPriceFull;
    }

    public boolean isPrevIsKmEnabled() {
        return PrevIsKmEnabled;
    }

    public int getPrevOTKAZCLIENTA() {
        return PrevOTKAZCLIENTA;
    }

    public String getOrderDetailJSON() {
        return OrderDetailJSON;
    }

    public int getNewPublishOrder() {
        return NewPublishOrder;
    }

    public int getNewPublishPhoneKey() {
        return NewPublishPhoneKey;
    }

    public float getMinHourPrice() {
        return MinHourPrice;
    }

    public float getJMinPrice() {
        return JMinPrice;
    }

    public int getOrderPlaceEnterKmBegin() {
        return OrderPlaceEnterKmBegin;
    }

    public int getZakazState() {
        return ZakazState;
    }

    public int getZakazStateShowRouteFrom() {
        return ZakazStateShowRouteFrom;
    }

    public GpxCalcType getTaximeterHourPayCalcType() {
        return taximeterHourPayCalcType;
    }

    public int getZakazUniKey() {
        return ZakazUniKey;
    }

    public int getOrderCarType() {
        return OrderCarType;
    }

    public int getModuleTypeKey() {
        return ModuleTypeKey;
    }

    public String getZakazTaxiName() {
        return ZakazTaxiName;
    }

    public String getDataOrderInfoSelectTime() {
        return DataOrderInfoSelectTime;
    }

    public Address getAddressFrom() {
        return addressFrom;
    }

    public Address getAddressTo() {
        return addressTo;
    }

    public float getPrice() {
        return Price;
    }

    public float getPriceFull() {
        return PriceFull;
    }

    public float getPreCalculatedPrice() {
        return PreCalculatedPrice;
    }

    public float getKmIncluded() {
        return KmIncluded;
    }

    public String getFullTrace() {
        return FullTrace;
    }

    public int getOSCOUNT() {
        return OSCOUNT;
    }

    public int getOrderExitTypeCount() {
        return OrderExitTypeCount;
    }

    public boolean isIsKmHourPay() {
        return IsKmHourPay;
    }

    public boolean isHourpay() {
        return hourpay;
    }

    public boolean isKmEnabled() {
        return isKmEnabled;
    }

    public boolean isTaximeter() {
        return isTaximeter;
    }

    public boolean isAddPreCalculatedPrice() {
        return isAddPreCalculatedPrice;
    }

    public boolean isComplexEnabled() {
        return isComplexEnabled;
    }

    public boolean isEnterClientCard() {
        return isEnterClientCard;
    }

    public boolean isShowClientCard() {
        return isShowClientCard;
    }

    public boolean isShowDiscount() {
        return isShowDiscount;
    }

    public boolean isInterCity() {
        return isInterCity;
    }

    public boolean isSpecial() {
        return isSpecial;
    }

    public boolean isShowPreCalcRoute() {
        return isShowPreCalcRoute;
    }

    public boolean isShowOtherDriverOnMap() {
        return showOtherDriverOnMap;
    }

    public String getVIPFIO() {
        return VIPFIO;
    }

    public String getOrgName() {
        return OrgName;
    }

    public String getKmBeginHourPay() {
        return KmBeginHourPay;
    }

    public String getKmEndHourPay() {
        return KmEndHourPay;
    }

    public String getDateBeginHourPay() {
        return DateBeginHourPay;
    }

    public String getDateEndHourPay() {
        return DateEndHourPay;
    }

    public String getDateTaxiWait() {
        return DateTaxiWait;
    }

    public String getDateTaxiGo() {
        return DateTaxiGo;
    }

    public String getDateBegin() {
        return DateBegin;
    }

    public String getLPSRCLOGO() {
        return LPSRCLOGO;
    }

    public String getPhone() {
        return Phone;
    }

    public String getPREDV() {
        return PREDV;
    }

    public long getPredvBeginTime() {
        return PredvBeginTime;
    }

    public String getZakazRate() {
        return ZakazRate;
    }

    public int getOrderRate() {
        return OrderRate;
    }

    public RouteGeometry getRouteGeometryPreCalc() {
        return routeGeometryPreCalc;
    }

    public boolean isDiscount() {
        return isDiscount;
    }

    public String getDiscountString() {
        return DiscountString;
    }

    public int getPOINTS() {
        return POINTS;
    }

    public int getCard() {
        return Card;
    }

    public double getCardSum() {
        return CardSum;
    }

    public String getCardNumber() {
        return CardNumber;
    }

    public double getCardActiveBalance() {
        return CardActiveBalance;
    }

    public boolean isCardisHasCash() {
        return CardisHasCash;
    }

    public int getTimeToClient() {
        return TimeToClient;
    }

    public boolean isUseBankCardPayment() {
        return isUseBankCardPayment;
    }

    public boolean isBankCardPaymentFiscalization() {
        return isBankCardPaymentFiscalization;
    }

    public String getBankCardPaymentDescription() {
        return BankCardPaymentDescription;
    }

    public String getBankCardAmount() {
        return BankCardAmount;
    }

    public String getBankCardRRN() {
        return BankCardRRN;
    }

    public float getOrderDistance() {
        return OrderDistance;
    }

    /**
     * Null while disconnected.
     */
    public ServerConnectionThread getTCPThread() {
        return TCPThread;
    }

    public ZonesList getZoneObject() {
        return ZoneObject;
    }

    public OrderStateList getZakazPlaceObject() {
        return ZakazPlaceObject;
    }

    public List<String> getTimeToClientObject() {
        return TimeToClientObject;
    }

    public CarsList getCarsObject() {
        return CarsObject;
    }

    public SimpleOrdersList getFreeOrderObject() {
        return FreeOrderObject;
    }

    public SimpleOrdersList getMyOrdersObject() {
        return MyOrdersObject;
    }

    public SimpleOrdersList getPredvOrderObject() {
        return PredvOrderObject;
    }

    public List<DriverMessage> getMessagesList() {
        return messagesList;
    }

    public RatingsList getRatingObject() {
        return RatingObject;
    }

    public OtherServicesList getOtherServicesObject() {
        return OtherServicesObject;
    }

    public DoubleList getOrderExitTypesObject() {
        return OrderExitTypesObject;
    }

    public ZoneRectList getZoneRectListObject() {
        return ZoneRectListObject;
    }

    public GpxRateList getGPXRateListObject() {
        return GPXRateListObject;
    }

    public TaksaList getTaksaListObject() {
        return TaksaListObject;
    }

    public AdsList getAdsListObject() {
        return AdsListObject;
    }

    public List<OrderStateDto> getCacheOrderStateList() {
        return cacheOrderStateList;
    }

    public AudioFileList getAudioFileListObject() {
        return AudioFileListObject;
    }

    public DiscountsList getDiscountsObject() {
        return DiscountsObject;
    }

    public ServerList getServerList() {
        return ServerList;
    }

    public DriverMessagePatternsList getDriverMessagePatternsObject() {
        return DriverMessagePatternsObject;
    }

    public MobileScreenPatternsList getMobileScreenPatternsObject() {
        return MobileScreenPatternsObject;
    }

    public CacheActionsClass getCacheActionsObject() {
        return CacheActionsObject;
    }

    public PhoneList getPhoneListObject() {
        return PhoneListObject;
    }

    public List<Street> getStreetFastSelect() {
        return StreetFastSelect;
    }

    public boolean isThreadStart() {
        return isThreadStart;
    }

    public List<Integer> getTimeToClientList() {
        return TimeToClientList;
    }

    public List<String> getDriverClientDisabledApp() {
        return DriverClientDisabledApp;
    }

    public List<String> getDriverClientDisabledAppNames() {
        return DriverClientDisabledAppNames;
    }

    public List<RadioGroup> getRadioGroupsList() {
        return RadioGroupsList;
    }

    public List<TaksaInfoGroup> getTaksaInfoGroupList() {
        return TaksaInfoGroupList;
    }

    public RateList getRateListObject() {
        return RateListObject;
    }

    public RateOrderStateList getRateOrderStateObject() {
        return RateOrderStateObject;
    }

    public int getAccountInnerKey() {
        return accountInnerKey;
    }

    public int getJSaveGPSPeriod() {
        return JSaveGPSPeriod;
    }

    public int getNOOPINTERVAL_SEC() {
        return NOOPINTERVAL_SEC;
    }

    public int getNOOPINTERVAL_SEC_IN() {
        return NOOPINTERVAL_SEC_IN;
    }

    public int getGPXSaveInterval() {
        return GPXSaveInterval;
    }

    public long getSaveGPS_INTERVAL_SEC() {
        return SaveGPS_INTERVAL_SEC;
    }

    public double getGPXPrevLat() {
        return GPXPrevLat;
    }

    public double getGPXPrevLon() {
        return GPXPrevLon;
    }

    public int getLastOrderKeyTaximeter() {
        return LastOrderKeyTaximeter;
    }

    public GpxCalcType getLastOrderTaximeterType() {
        return lastOrderTaximeterType;
    }

    public int getTaximeterZoneByRect() {
        return taximeterZoneByRect;
    }

    public long getTimerStart() {
        return TimerStart;
    }

    public long getTimerStartTaxiGo() {
        return TimerStartTaxiGo;
    }

    public int getTimerType() {
        return TimerType;
    }

    /**
     * Returns false only when no server can be picked, leaving TCPThread null. Otherwise it starts
     * a new thread to the chosen address and port, sets isThreadStart and returns true.
     */
    public boolean startTCPThread() {
        LogUtils.log("StartTCPThread " + this.AccountName);
        ServerList.TServer Server = null;
        // Stopping first keeps a single live connection per account. Unlike stopTCPThread, this
        // path does not clear isAuth.
        if (TCPThread != null) {
            TCPThread.stopThread();
            TCPThread = null;
        }
        // Preferred server is the one named in SERVER_LAST_ACTIVE; the lookup returns null when it
        // is not in the list.
        Server = ServerList.getServerLastActive(SERVER_LAST_ACTIVE);
        if (Server == null) {
            try {
                // Falls back to the first server. An empty list throws IndexOutOfBoundsException,
                // which is caught and turned into a false result.
                Server = ServerList.Value.get(0);
            }
            catch(IndexOutOfBoundsException e)
            {
                return false;
            }
        }
        TCPThread = new ServerConnectionThread(this, Server.Address, Server.Port);
        TCPThread.start();
        isThreadStart = true;
        return true;
    }

    /**
     * Does nothing when no thread exists. Otherwise it also clears isThreadStart and isAuth, so
     * the gated requests stop until authorization is set again.
     */
    public void stopTCPThread() {
        LogUtils.log("StopTCPThread " + this.AccountName);
        if (TCPThread != null) {
            TCPThread.stopThread();
            TCPThread = null;
            isThreadStart = false;
            isAuth = false;
        }
    }

    /**
     * Returns false when not connected, otherwise the thread's own result for the string.
     */
    public boolean sendTCPCommand(String data) {
        if (TCPThread == null) return false;
        return TCPThread.sendTCPString(data);
    }

    /**
     * Each call counts one tick. It returns false without counting when not connected or not
     * authorized; otherwise it advances two counters, one spacing NOOP commands and one forcing a
     * reconnect, and returns true.
     */
    public boolean sendNoop() {
        if ((TCPThread == null) || (!isAuth)) {
            return false;
        }

        // With NOOPINTERVAL 30, the counter climbs from 0 to 30 over 30 calls and the 31st call
        // sends, giving one NOOP per 31 calls; each NOOP carries a new random key and nanoTime
        // stamp.
        if (NOOPINTERVAL <= NOOPINTERVAL_SEC) {
            NOOPINTERVAL_SEC = 0;
            NOOP_LAST_KEY = RandomValue.getRandomValue();
            NOOP_LAST_KEY_TIME = System.nanoTime();
            sendTCPCommand("NOOP K=\"" + Integer.toString(NOOP_LAST_KEY) + "\"");
        } else {
            NOOPINTERVAL_SEC++;
        }
        // Reconnect rule: with NOOPINTERVAL 30 and NOOPINTERVALCOUNT 3 the threshold is 90, so the
        // 92nd consecutive call without a reset of NOOPINTERVAL_SEC_IN restarts the connection. A
        // NOOPINTERVALCOUNT of 0 never triggers it.
        if (NOOPINTERVAL_SEC_IN > NOOPINTERVAL * NOOPINTERVALCOUNT && NOOPINTERVALCOUNT > 0) {
            NOOP_LAST_PING = 0;
            NOOPINTERVAL_SEC_IN = 0;

            // The UI is told to refresh its account list only when the main activity exists.
            if (LocalSettings.isMainActivityExists()) {
                LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.ACTIVITY.name())
                        .putExtra("UpdateAccounts", true));
            }

            // Stopping clears isAuth, so after startTCPThread the NOOP and request methods stay
            // quiet until authorization is set again. If no server is available, the account stays
            // disconnected.
            stopTCPThread();
            startTCPThread();

        } else {
            NOOPINTERVAL_SEC_IN++;
        }
        return true;
    }

    /**
     * Does not touch messagesList. It packs every argument into a SERVICE broadcast with
     * UpdateMessages set to the account and isClear false.
     */
    public void addMsg(int uniKey, int account, String msg, String date, boolean InOut, boolean isSend, boolean isManual, int MsgType, int FromDriverKey, int FromCallSign, int ETextMessageType) {
        Intent intent = new Intent(MessageServiceAction.SERVICE.name())
                .putExtra("UpdateMessages", account);
        intent.putExtra("uniKey", uniKey);
        intent.putExtra("Msg", msg);
        intent.putExtra("Date", date);
        intent.putExtra("InOut", InOut);
        intent.putExtra("isSend", isSend);
        intent.putExtra("isManual", isManual);
        intent.putExtra("isClear", false);
        intent.putExtra("MsgType", MsgType);
        intent.putExtra("FromDriverKey", FromDriverKey);
        intent.putExtra("FromCallSign", FromCallSign);
        intent.putExtra("ETextMessageType", ETextMessageType);
        LocalMessageService.sendBroadCast(intent);
    }

    /**
     * Returns false only for a MsgType 1 message whose uniKey is already in the list. Messages of
     * other types are appended even when their key repeats.
     */
    public boolean addMsgToList(int uniKey, int account, String msg, String date, boolean InOut, boolean isSend, boolean isManual, int MsgType, int FromDriverKey, int FromCallSign, int ETextMessageType) {
        if (MsgType == 1) {
            synchronized (messagesList) {
                for (int i = 0; i < messagesList.size(); i++) {
                    if (messagesList.get(i).id == uniKey) {
                        return false;
                    }
                }
            }
        }
        DriverMessage msgObj = new DriverMessage();
        msgObj.id = uniKey;
        msgObj.account = account;
        msgObj.text = msg;
        // A null or empty date is replaced by the local time of day in H:mm:ss form, for example
        // 14:05:09, with no date part.
        if (date == null) date = "";
        if (date.length() > 0) {
            msgObj.date = date;
        } else {
            Date ans = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("H:mm:ss");
            msgObj.date = format.format(ans);
        }
        msgObj.inOut = InOut;
        msgObj.isSend = isSend;
        msgObj.isManual = isManual;
        msgObj.msgType = MsgType;
        msgObj.fromDriverKey = FromDriverKey;
        msgObj.fromCallSign = FromCallSign;
        msgObj.eTextMessageType = ETextMessageType;

        synchronized (messagesList) {
            messagesList.add(msgObj);
        }
        return true;
    }

    /**
     * Returns true once FREE is handed to sendTCPCommand, whatever the send result. Returns false
     * when JFreeZakaz is 0 or when not connected or not authorized.
     */
    public boolean sendRequestFreeOrders() {
        if (this.JFreeZakaz == 0) return false;
        if ((TCPThread != null) && (isAuth)) {
            sendTCPCommand("FREE");
            return true;
        }
        return false;
    }

    /**
     * Sends ZPPP only when JShowPredvList is set, on top of the usual connection and authorization
     * checks.
     */
    public void sendRequestPredvOrders() {
        if ((TCPThread != null) && (isAuth) && (JShowPredvList))
            sendTCPCommand("ZPPP");
    }

    public void sendRequestMyOrders() {
        if ((TCPThread != null) && (isAuth))
            sendTCPCommand("ZAAA");
    }

    /**
     * Both variants mark the change as manual; the flag only chooses 1 or 0 for isFree.
     */
    public void sendRequestFree(boolean isFree) {
        if ((TCPThread != null) && (isAuth)) {
            if (isFree) {
                this.sendTCPCommand("SETF isFree=\"1\" isManual=\"1\"");
            } else {
                this.sendTCPCommand("SETF isFree=\"0\" isManual=\"1\"");
            }
        }
    }

    /**
     * Throttled like sendNoop: with JSaveGPSPeriod 10, one GPSS goes out per 11 calls, and 0 sends
     * on every call. A null location or a missing connection does not advance the counter.
     */
    public void sendGPS(Location location) {
        if (location == null) return;
        if ((TCPThread == null) || (!isAuth)) {
            return;
        }
        if (JSaveGPSPeriod <= SaveGPS_INTERVAL_SEC) {
            SaveGPS_INTERVAL_SEC = 0;
            // Latitude, longitude, altitude and speed are all formatted through coordToStr.
            sendTCPCommand("GPSS lat=\"" + TypeUtils.coordToStr(location.getLatitude()) + "\" lon=\"" + TypeUtils.coordToStr(location.getLongitude()) + "\" alt=\"" + TypeUtils.coordToStr(location.getAltitude()) + "\" speed=\"" + TypeUtils.coordToStr(location.getSpeed()) + "\"");
        } else {
            SaveGPS_INTERVAL_SEC++;
        }
    }

    /**
     * Sends the ALER alert and records a local message with the Attack text through addMsg, with
     * InOut, isSend and isManual all true and ETextMessageType 1.
     */
    public void sendAttack() {
        if ((TCPThread != null) && (isAuth)) {
            sendTCPCommand("ALER");
            addMsg(0, this.accountInnerKey, LocalSettings.getStringRes(R.string.Attack), "", true, true, true, 0, 0, 0, 1);
        }
    }

    /**
     * Returns an empty string unless a timer is running. Otherwise it formats the elapsed time, or
     * for TimerType 2 the time left of TimeToClient minutes, clamped at zero.
     */
    public String getTimerOrderStr() {
        if ((TimerStart != 0) && (TimerType != 0))//   0-нет 1-прямой 2-обратный
        {
            // Example: TimeToClient 10 with 200000 ms elapsed gives 600000 - 200000 = 400000 ms,
            // shown as 0:06:40.
            long Delta = System.currentTimeMillis() - TimerStart;
            if (TimerType == 2) {
                Delta = TimeToClient * 60 * 1000 - Delta;
            }
            if (Delta < 0) Delta = 0;
            SimpleDateFormat formatter = new SimpleDateFormat("H:mm:ss");
            // Formatting a millisecond count as a GMT time of day renders it as the duration in
            // H:mm:ss; the H field wraps after 24 hours.
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            return formatter.format(Delta);
        } else {
            return "";
        }
    }

    /**
     * Broadcasts the sound request only while NotifyService.thisActivity is set; otherwise nothing
     * plays.
     */
    public void playSound(String SoundName, boolean isVibro, boolean isFlashLight) {
        LogUtils.log("MainActivity playSound");
        if (NotifyService.thisActivity != null) {
            Intent intent = new Intent(MessageServiceAction.SERVICE.name())
                    .putExtra("SoundName", SoundName);
            intent.putExtra("isVibro", isVibro);
            intent.putExtra("isFlashLight", isFlashLight);
            LocalMessageService.sendBroadCast(intent);
        }
    }

    /**
     * Ignores orders whose uniKey is already in FreeOrderObject.orderList. When the main activity
     * exists, the order goes to it with a sound and a SERVICE broadcast carrying UPDATE follows;
     * otherwise the same data goes to the service with no sound.
     */
    public void notifyNewFreeOrder(int ZakazUniKey, String StreetFrom, int geo, String taxiName, String dateIn,
                                   String rateName, String ISPREDV, String TNC, String CC, String lat,
                                   String lon, String CFT, String DISC, String ISSPECIAL) {
        // Set only on the activity path, so that the service also gets the UPDATE broadcast at the
        // end.
        boolean needDefaultBroadcast = false;
        if (FreeOrderObject == null) return;
        for (int i = 0; i < FreeOrderObject.orderList.size(); i++) {
            if (FreeOrderObject.orderList.get(i).uniKey == ZakazUniKey) {
                return;
            }
        }

        Intent intent;
        if (LocalSettings.isMainActivityExists()) {
            intent = new Intent(MessageServiceAction.ACTIVITY.name()).putExtra("UpdateFreeOrders", this.accountInnerKey);
            playSound("SndOrderNewFree", false, false);
            needDefaultBroadcast = true;
        } else {
            intent = new Intent(MessageServiceAction.SERVICE.name()).putExtra("UpdateFreeOrders", this.accountInnerKey);
        }

        intent.putExtra("ZakazUniKey", ZakazUniKey);
        intent.putExtra("StreetFrom", StreetFrom);
        intent.putExtra("Geo", geo);
        intent.putExtra("TaxiName", taxiName);
        intent.putExtra("DateIn", dateIn);
        intent.putExtra("isOne", true);
        intent.putExtra("isClear", false);
        intent.putExtra("ISPREDV", ISPREDV);
        intent.putExtra("RateName", rateName);
        intent.putExtra("TNC", TNC);
        intent.putExtra("CC", CC);
        intent.putExtra("LAT", lat);
        intent.putExtra("LON", lon);
        intent.putExtra("CFT", CFT);
        intent.putExtra("DISC", DISC);
        intent.putExtra("ISSPECIAL", ISSPECIAL);

        LocalMessageService.sendBroadCast(intent);

        if (needDefaultBroadcast) {
            LocalMessageService.sendBroadCast
                    (new Intent(MessageServiceAction.SERVICE.name())
                            .putExtra("UPDATE", accountInnerKey));
        }
    }

    /**
     * Passes every segment to the private overload, which skips synced ones and the open segment
     * of the current order. Returns true when the list is non-empty and the account is connected,
     * whatever was actually sent; local accounts get false.
     */
    public boolean GPXSendSync() {
        if (isLocal) return false;
        synchronized (gpxCalcList) {
            if (gpxCalcList.size() == 0) return false;
            if (TCPThread == null) return false;
            if (!isAuth) return false;
            for (int i = 0; i < this.gpxCalcList.size(); i++) {
                GPXSendSync(gpxCalcList.get(i));
            }
            return true;
        }
    }

    /**
     * A segment is skipped when it is already synced, or when it belongs to the current order and
     * has no end yet, so only closed segments are reported. isSync stays false here; GPXSetSync
     * sets it for a matching mobile key.
     */
    private boolean GPXSendSync(GpxCalc gpxCalc) {
        if (isLocal) return false;
        if (TCPThread == null) return false;
        if (!isAuth) return false;
        if (gpxCalc.isSync) return false;
        if ((this.ZakazUniKey == gpxCalc.orderKey) && (gpxCalc.dateEnd == 0)) return false;
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy H:mm:ss");
        // #.## prints at most two decimals and drops trailing zeros, so 12.5 prints as 12.5 and
        // 3.0 as 3.
        DecimalFormat df = new DecimalFormat("#.##");
        String cmd = "GPXS OK=\"" + Integer.toString(gpxCalc.orderKey) + "\"";
        cmd += " MK=\"" + Integer.toString(gpxCalc.mobileKey) + "\"";
        // Times are converted to the server clock by subtracting the serverTimeDiff stored in the
        // segment, not the account's current value.
        cmd += " DB=\"" + formatter.format(gpxCalc.dateBegin - gpxCalc.serverTimeDiff) + "\"";
        cmd += " DE=\"" + formatter.format(gpxCalc.dateEnd - gpxCalc.serverTimeDiff) + "\"";
        cmd += " PR=\"" + df.format(gpxCalc.price) + "\"";
        cmd += " CT=\"" + Integer.toString(gpxCalc.gpxCalcType.getValue()) + "\"";
        cmd += " CE=\"" + df.format(gpxCalc.countElement) + "\"";
        cmd += " SUM=\"" + df.format(gpxCalc.totalSum) + "\"";
        cmd += " MS=\"" + df.format(gpxCalc.maxSpeed) + "\"";
        cmd += " TP=\"" + Integer.toString(gpxCalc.trackPoints) + "\"";
        // A zone key of -1, meaning outside every rect, is sent as 0.
        cmd += " ZK=\"" + Integer.toString(gpxCalc.zoneKey >= 0 ? gpxCalc.zoneKey : 0) + "\"";
        cmd += " PR2=\"" + df.format(gpxCalc.price2) + "\"";
        cmd += " CE2=\"" + df.format(gpxCalc.countElement2) + "\"";
        cmd += " SUM2=\"" + df.format(gpxCalc.totalSum2) + "\"";
        cmd += " AF=\"" + df.format(gpxCalc.summaAddFixed) + "\"";
        cmd += " MI=\"" + df.format(gpxCalc.mileage) + "\"";
        sendTCPCommand(cmd);
        LogUtils.log(cmd);
        return true;
    }

    /**
     * Marks every unsynced segment with this mobile key as synced. Returns true whenever the list
     * is non-empty, even without a match; local accounts and a null list give false.
     */
    public boolean GPXSetSync(int MobileKey) {
        if (isLocal) return false;
        if (gpxCalcList == null) return false;
        synchronized (gpxCalcList) {
            if (gpxCalcList.size() == 0) return false;
            for (int i = 0; i < this.gpxCalcList.size(); i++) {
                GpxCalc gpxc = this.gpxCalcList.get(i);
                if (!gpxc.isSync) {
                    if (gpxc.mobileKey == MobileKey) {
                        gpxc.isSync = true;
                    }
                }
            }
            return true;
        }
    }

    /**
     * A loss report records the first loss time and ignores repeats, so the outage is measured
     * from its start; any availability report resets the value to 0.
     */
    public void GPXSetSatelliteAvailable(boolean isAv) {
        if (isAv) {
            SatUnAvailable = 0;
        } else {
            long Now = System.nanoTime();
            if (SatUnAvailable == 0) {
                SatUnAvailable = Now;
            }
        }
    }

    /**
     * IDLE always costs StopPrice. Local accounts then take the KM_CITY and HOUR_PAY prices from
     * the account and 0 for every other type. Server accounts use the matched rate's Price, or 0
     * for KM_LANDING or when no rate matched.
     */
    private double getPriceByCalcType(GpxCalcType CalcType, int ZoneKey, GpxRateList.GpxRateItem GPXRateObject) {
        double res = 0;
        if (CalcType.equals(GpxCalcType.IDLE)) {
            res = this.StopPrice;
            return res;
        }
        if (isLocal) {
            if (CalcType.equals(GpxCalcType.KM_CITY)) res = this.OneKmHourPrice;
            if (CalcType.equals(GpxCalcType.HOUR_PAY)) res = this.HourPrice;
            if (CalcType.equals(GpxCalcType.KM_LANDING)) res = 0;
        } else {
            if (CalcType.equals(GpxCalcType.KM_LANDING)) res = 0;
            else {
                if (GPXRateObject != null) res = GPXRateObject.Price;
            }
        }
        return res;
    }

    /**
     * Total charged so far for one calc type on the current order, counting base, second-tier and
     * fixed add-on sums; GetFinalPrice uses it for the per-type km discounts.
     */
    double getSumByCalcType(GpxCalcType CalcType) {
        double res = 0;
        synchronized (gpxCalcList) {
            for (int i = 0; i < gpxCalcList.size(); i++) {
                GpxCalc gpxc = gpxCalcList.get(i);
                if (gpxc.orderKey == this.ZakazUniKey) {
                    if (gpxc.gpxCalcType.equals(CalcType)) {
                        res += gpxc.totalSum + gpxc.totalSum2 + gpxc.summaAddFixed;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Adds all segment sums of the current order to PriceLanding, then applies TaximeterMinPrice:
     * always when RoundMinPrice is false, and with RoundMinPrice true only if
     * TaximeterMinPriceShow is false. Example: landing 50 plus segments 30 with a minimum of 100
     * gives 100, except with RoundMinPrice true and the minimum shown, which gives 80.
     */
    public double GPXGetSum(boolean RoundMinPrice) {
        double res = this.PriceLanding;
        synchronized (gpxCalcList) {
            for (int i = 0; i < gpxCalcList.size(); i++) {
                GpxCalc gpxc = gpxCalcList.get(i);
                if (gpxc.orderKey == this.ZakazUniKey) {
                    res += gpxc.totalSum + gpxc.totalSum2 + gpxc.summaAddFixed;
                }
            }
        }
        if ((RoundMinPrice) && (!TaximeterMinPriceShow)) {
            if (res < TaximeterMinPrice) res = TaximeterMinPrice;
        }
        if (!RoundMinPrice) {
            if (res < TaximeterMinPrice) res = TaximeterMinPrice;
        }
        return res;
    }

    /**
     * Scans from the newest end, so it returns the type of the most recent segment of the current
     * order, or OTHER when the order has none.
     */
    public GpxCalcType getCurrentCalcType() {
        synchronized (gpxCalcList) {
            for (int i = gpxCalcList.size(); i > 0; i--) {
                GpxCalc gpxc = gpxCalcList.get(i - 1);
                if (gpxc.orderKey == this.ZakazUniKey) {
                    return gpxc.gpxCalcType;
                }
            }
        }
        return GpxCalcType.OTHER;
    }

    /**
     * Closes the newest segment of the current order at Date (0 means now) and opens a new one of
     * the same type, with a fresh zone lookup and rate. Nothing happens when the order has no
     * segment.
     */
    public void GPXRestart(long Date) {
        synchronized (gpxCalcList) {
            for (int i = gpxCalcList.size(); i > 0; i--) {
                GpxCalc gpxc = gpxCalcList.get(i - 1);
                if (gpxc.orderKey == this.ZakazUniKey) {
                    startNewCalcType(gpxc.gpxCalcType, Date, -1);
                    break;
                }
            }
        }
    }

    /**
     * Core segment switch. It resolves the zone, picks a rate for the new type, closes the newest
     * segment of the current order (applying change-price rules and sending it), then appends the
     * new open segment. A Date of 0 ends the old segment now; a ZoneKey of -1 means look the zone
     * up from the last known position.
     */
    private void startNewCalcType(GpxCalcType NewCalcType, long Date, int ZoneKey) {
        long Now = System.currentTimeMillis();
        long tc = System.nanoTime();
        int zk = ZoneKey;
        if (zk == -1) {
            // The rect lookup takes longitude first, then latitude, and returns -1 when the
            // position is outside all rects.
            zk = this.ZoneRectListObject.checkZoneListRects(LocalSettings.LastLon, LocalSettings.LastLat);
        }
        this.taximeterZoneByRect = zk;
        LogUtils.log("GPXStartNew " + NewCalcType.name() + " " + Integer.toString(zk));
        // The count of this type already charged on the order is passed in, so the chosen rate can
        // depend on it.
        GpxRateList.GpxRateItem GPXRate = this.GPXRateListObject.getPriceGPXRates(this.OrderRate, NewCalcType, getCountElement(NewCalcType), zk);
        // Computed before the old segment is closed; the new segment gets this price below.
        double price = getPriceByCalcType(NewCalcType, zk, GPXRate);
        synchronized (gpxCalcList) {
            for (int i = gpxCalcList.size(); i > 0; i--) {
                GpxCalc gpxc = gpxCalcList.get(i - 1);
                if (gpxc.orderKey == this.ZakazUniKey) {
                    if (Date == 0) {
                        gpxc.dateEnd = Now;
                    } else {
                        gpxc.dateEnd = Date;
                    }
                    // Whole-second comparison. A segment begun at ...500 ms and ended at ...999 ms
                    // of the same second gets price 0, while 10900 ms and 11100 ms fall in
                    // different seconds and keep their price.
                    if (gpxc.dateEnd / 1000 == gpxc.dateBegin / 1000) {
                        gpxc.price = 0;
                    }
                    // Closing a segment can trigger price-change rules for its type; these run
                    // before the segment is reported.
                    reCalcChangePrice(gpxc.gpxCalcType, gpxc.countElement);
                    // Sent now because the segment has an end time, so the open-segment skip in
                    // GPXSendSync no longer applies.
                    this.GPXSendSync(gpxc);
                    break;
                }
            }
        }
        GpxCalc gpxc = new GpxCalc();
        // Second-tier and fixed add-on settings come from the rate; with no rate they keep the
        // GpxCalc defaults.
        if (GPXRate != null) {
            gpxc.price2 = GPXRate.Price2;
            gpxc.addFixedPrice = GPXRate.AddFixedPrice;
            gpxc.addFixedPriceX = GPXRate.AddFixedPriceX;
            gpxc.valueFrom2 = GPXRate.ValueFrom2;
            gpxc.valueTo2 = GPXRate.ValueTo2;
        }
        gpxc.gpxCalcType = NewCalcType;
        gpxc.dateBegin = Now;
        // dateLastUpdate and speedLastUpdate use System.nanoTime, while dateBegin uses wall-clock
        // ms. The slow and fast timers in calcTaximeterPoint start from this moment.
        gpxc.dateLastUpdate = tc;
        gpxc.mobileKey = RandomValue.getRandomValue();
        gpxc.orderKey = this.ZakazUniKey;
        gpxc.speedLastUpdate = tc;
        // A START segment is a zero-length marker, closed as soon as it is created.
        if (NewCalcType.equals(GpxCalcType.START)) {
            gpxc.dateEnd = Now;
        }
        gpxc.price = price;
        gpxc.serverTimeDiff = this.ServerTimeDiff;
        gpxc.zoneKey = zk;
        gpxc.maxValueFrom = this.GPXRateListObject.getMaxValueFromGPXRates(this.OrderRate, NewCalcType, zk);
        gpxc.isSync = false;
        synchronized (gpxCalcList) {
            gpxCalcList.add(gpxc);
        }
        this.GPXPrevLat = 0;
        this.GPXPrevLon = 0;
    }

    /**
     * Appends a START marker, which also closes any open segment of the order, then the working
     * segment, and only after that marks the taximeter as running.
     */
    public void startTaximeter(GpxCalcType NewCalcType) {
        LogUtils.log("GPXStartTaximeter " + NewCalcType.name());
        startNewCalcType(GpxCalcType.START, 0, -1);
        startNewCalcType(NewCalcType, 0, -1);
        this.isTaximeterProcess = true;
    }

    /**
     * The STOP segment closes the working one. Its own end is then set here so it is closed too,
     * all unsynced segments are sent, and the restored last-order markers are cleared. Assumes the
     * list's last element is the STOP segment just added.
     */
    public void stopTaximeter() {
        startNewCalcType(GpxCalcType.STOP, 0, -1);
        GpxCalc gpxc = null;
        synchronized (gpxCalcList) {
            gpxc = gpxCalcList.get(gpxCalcList.size() - 1);
        }
        gpxc.dateEnd = System.currentTimeMillis();
        this.isTaximeterProcess = false;
        this.GPXSendSync();
        this.LastOrderKeyTaximeter = 0;
        this.lastOrderTaximeterType = GpxCalcType.OTHER;
        LogUtils.log("GPXStopTaximeter");
    }

    /**
     * Only while the taximeter runs; starts an IDLE segment charged at StopPrice per minute.
     */
    public void startTaximeterCalcTypeIdle() {
        if (!this.isTaximeterProcess) return;
        startNewCalcType(GpxCalcType.IDLE, 0, -1);
    }

    /**
     * Returns to KM_LANDING while the included distance is not used up, for example KmIncluded 2
     * with 1.5 counted. Otherwise it moves to the km type and zone chosen by getGPXCalcTypeKm.
     */
    public void stopTaximeterCalcTypeIdle() {
        if (!this.isTaximeterProcess) return;
        if ((KmIncluded > 0) && (KmIncluded > getCountElement(GpxCalcType.KM_LANDING)))
            startNewCalcType(GpxCalcType.KM_LANDING, 0, -1);
        else {
            GpxCalcTypeResult GPXCR = getGPXCalcTypeKm();
            startNewCalcType(GPXCR.gpxCalcType, 0, GPXCR.zoneKey);
        }
    }

    /**
     * Sum of countElement for one type on the current order, in that type's unit. An
     * IndexOutOfBoundsException ends the scan and returns the partial sum.
     */
    public double getCountElement(GpxCalcType CalcType) {
        double res = 0;
        synchronized (gpxCalcList) {
            for (int i = 0; i < gpxCalcList.size(); i++) {
                GpxCalc gpxc;
                try {
                    gpxc = gpxCalcList.get(i);
                } catch (IndexOutOfBoundsException e) {
                    return res;
                }
                if ((gpxc.gpxCalcType.equals(CalcType)) && (gpxc.orderKey == this.ZakazUniKey)) {
                    res += gpxc.countElement;
                }
            }
        }
        return res;
    }

    /**
     * Same filter as getCountElement, but sums the base, second-tier and fixed add-on amounts.
     */
    public double getCountElementSum(GpxCalcType CalcType) {
        double res = 0;
        synchronized (gpxCalcList) {
            for (int i = 0; i < gpxCalcList.size(); i++) {
                GpxCalc gpxc;
                try {
                    gpxc = gpxCalcList.get(i);
                } catch (IndexOutOfBoundsException e) {
                    return res;
                }
                if ((gpxc.gpxCalcType.equals(CalcType)) && (gpxc.orderKey == this.ZakazUniKey)) {
                    res += gpxc.totalSum + gpxc.totalSum2 + gpxc.summaAddFixed;
                }
            }
        }
        return res;
    }

    /**
     * Defaults to KM_CITY with zone -1, which local accounts always get. For server accounts the
     * zone is looked up only when the order's rate has KM_INTERCITY entries; a position outside
     * every rect then yields KM_INTERCITY. The lookup also updates taximeterZoneByRect.
     */
    public GpxCalcTypeResult getGPXCalcTypeKm() {
        GpxCalcTypeResult res = new GpxCalcTypeResult();
        res.gpxCalcType = GpxCalcType.KM_CITY;
        res.zoneKey = -1;
        if (isLocal) return res;
        if (this.GPXRateListObject.getCountGPXRatesByType(this.OrderRate, GpxCalcType.KM_INTERCITY) > 0) {
            this.taximeterZoneByRect = this.ZoneRectListObject.checkZoneListRects(LocalSettings.LastLon, LocalSettings.LastLat);
            res.zoneKey = this.taximeterZoneByRect;
            if (this.taximeterZoneByRect == -1) {
                res.gpxCalcType = GpxCalcType.KM_INTERCITY;
            }
        }
        return res;
    }

    /**
     * Re-reads the rate for the segment's type at the current count and zone, treating no rate as
     * price 0. A different price or zone closes the segment and opens a new one of the same type,
     * returning true; local accounts return false.
     */
    public boolean checkCalcTypeChange(GpxCalc gpxc, int currentZoneKey) {
        if (isLocal) return false;
        int zk = currentZoneKey;
        if (zk == -1) {
            zk = this.ZoneRectListObject.checkZoneListRects(LocalSettings.LastLon, LocalSettings.LastLat);
        }
        GpxRateList.GpxRateItem GPXRate = this.GPXRateListObject.getPriceGPXRates(this.OrderRate, gpxc.gpxCalcType, getCountElement(gpxc.gpxCalcType), zk);
        double price = 0;
        if (GPXRate != null) price = GPXRate.Price;
        if ((price != gpxc.price) || (zk != gpxc.zoneKey)) {
            startNewCalcType(gpxc.gpxCalcType, 0, zk);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Acts only when the newest segment in the list is WAIT. It then starts KM_LANDING if
     * KmIncluded is positive, otherwise the km type from getGPXCalcTypeKm; local accounts and an
     * empty list are ignored.
     */
    public void gpxCalcTypeChangeFromWait() {
        if (isLocal) return;
        synchronized (gpxCalcList) {
            if (gpxCalcList.size() == 0) return;
            if (!gpxCalcList.get(gpxCalcList.size() - 1).gpxCalcType.equals(GpxCalcType.WAIT))
                return;
        }
        if (KmIncluded > 0) {
            startNewCalcType(GpxCalcType.KM_LANDING, 0, -1);
        } else {
            GpxCalcTypeResult GPXCR = getGPXCalcTypeKm();
            startNewCalcType(GPXCR.gpxCalcType, 0, GPXCR.zoneKey);
        }
    }

    /**
     * Price of the newest segment in the list, or 0 when the list is empty.
     */
    public double getCurrentTaximeterPrice() {
        if (this.gpxCalcList.size() == 0) return 0;
        GpxCalc gpxc = this.gpxCalcList.get(this.gpxCalcList.size() - 1);
        return gpxc.price;
    }

    /**
     * Returns the fixed add-on at most once per type, order and zone. It gives 0 when there is no
     * add-on, while countElement is below addFixedPriceX, or when this or a matching segment
     * already carries one. Example: addFixedPrice 100 with addFixedPriceX 2 gives 0 at count 1.5
     * and 100 at count 2.
     */
    private double getAddFixedPrice(GpxCalc gpxc) {
        if (gpxc.addFixedPrice == 0) return 0;
        if (gpxc.addFixedPriceX > gpxc.countElement) return 0;
        if (gpxc.summaAddFixed != 0) return 0;
        synchronized (gpxCalcList) {
            for (int i = 0; i < gpxCalcList.size(); i++) {
                GpxCalc gpxc2 = null;
                try {
                    gpxc2 = gpxCalcList.get(i);
                } catch (IndexOutOfBoundsException e) {
                    break;
                }
                if ((gpxc.gpxCalcType == gpxc2.gpxCalcType) &&
                        (gpxc2.orderKey == gpxc.orderKey) &&
                        (gpxc2.zoneKey == gpxc.zoneKey) &&
                        (gpxc2.summaAddFixed != 0)) {
                    return 0;
                }
            }
        }
        return gpxc.addFixedPrice;
    }

    /**
     * Per-GPS-point update of the open segment, using the distance covered and the current speed.
     * Returns false only when the taximeter is not running; every other path returns true,
     * possibly after switching segments.
     */
    public boolean calcTaximeterPoint(double meters, float currentSpeed) {
        if (!this.isTaximeterProcess) return false;
        long Now = System.currentTimeMillis();
        long tc = System.nanoTime();
        boolean needCreateCalcType = false;
        // The first point on an empty list opens a km segment, so there is always a last element
        // to update.
        if (this.gpxCalcList.size() == 0) {
            needCreateCalcType = true;
        }
        if (needCreateCalcType) {
            GpxCalcTypeResult GPXCR = getGPXCalcTypeKm();
            startNewCalcType(GPXCR.gpxCalcType, 0, GPXCR.zoneKey);
        }
        // Takes the newest segment in the list regardless of its order key.
        GpxCalc gpxc = this.gpxCalcList.get(this.gpxCalcList.size() - 1);
        // Only points with movement count as track points; mileage and maximum speed are updated
        // for every type.
        if (meters > 0) gpxc.trackPoints++;
        if (gpxc.maxSpeed < currentSpeed) gpxc.maxSpeed = currentSpeed;
        gpxc.mileage += meters;

        // GPSNoSatTime is in minutes
        if ((SatUnAvailable != 0) && ((((tc - SatUnAvailable) / 60000000000L) >= GPSNoSatTime)) && ((gpxc.gpxCalcType == GpxCalcType.KM_CITY) || (gpxc.gpxCalcType == GpxCalcType.KM_INTERCITY))) {
            // Reached when satellites have been lost for GPSNoSatTime minutes during a km segment.
            // Local accounts always switch to the hourly type, server accounts only if the rate
            // has entries for it. Either way the point returns early, so its distance is not added
            // to countElement.
            if ((isLocal) || (this.GPXRateListObject.getCountGPXRatesByType(this.OrderRate, this.taximeterHourPayCalcType) != 0)) {
                startNewCalcType(taximeterHourPayCalcType, 0, -1);
            }
            return true;
        }
        // Long division keeps whole seconds, then min is fractional: 150500 ms gives sec 150 and
        // min 2.5.
        double sec = (Now - gpxc.dateBegin) / 1000;
        double min = 0;
        min = sec / 60;
        // WAIT charges per minute since the segment began; with price 0, totalSum is left as it
        // is.
        if (gpxc.gpxCalcType == GpxCalcType.WAIT) {//Ожидание
            if (gpxc.price == 0) {
                gpxc.countElement = min;
            } else {
                gpxc.countElement = min;
                gpxc.totalSum = gpxc.countElement * gpxc.price;
            }
            if (gpxc.summaAddFixed == 0) {
                gpxc.summaAddFixed = getAddFixedPrice(gpxc);
            }
            // A rate or zone change opens a new segment; otherwise the price-change rules for the
            // current type are checked.
            if (!checkCalcTypeChange(gpxc, -1)) reCalcChangePrice(gpxc.gpxCalcType, gpxc.countElement);
            return true;
        }
        // KM_LANDING accumulates distance but never sets totalSum, which stays 0. The landing part
        // of the total therefore comes from PriceLanding and any fixed add-on.
        if (gpxc.gpxCalcType == GpxCalcType.KM_LANDING) { //Посадка
            gpxc.countElement += meters;
            if (gpxc.summaAddFixed == 0) {
                gpxc.summaAddFixed = getAddFixedPrice(gpxc);
            }
            // Compares the order's summed KM_LANDING count with KmIncluded; for example,
            // KmIncluded 2 with 2.1 counted moves to the km type.
            if (this.KmIncluded <= getCountElement(GpxCalcType.KM_LANDING)) {
                GpxCalcTypeResult GPXCR = getGPXCalcTypeKm();
                startNewCalcType(GPXCR.gpxCalcType, 0, GPXCR.zoneKey);
            } else {
                // Slow check: at least GPSLimitTimeTo seconds since speedLastUpdate and a current
                // speed at or below GPSLimitSpeedTo. A server account with no hourly rates stays
                // in this segment.
                if (((tc - gpxc.speedLastUpdate) / 1000000000) >= GPSLimitTimeTo && currentSpeed <= GPSLimitSpeedTo) {
                    if ((!isLocal) && (this.GPXRateListObject.getCountGPXRatesByType(this.OrderRate, this.taximeterHourPayCalcType) == 0)) {
                        reCalcChangePrice(gpxc.gpxCalcType, gpxc.countElement);
                    } else {
                        startNewCalcType(taximeterHourPayCalcType, 0, -1);
                    }
                } else {
                    // Refreshing only on faster points makes the timer measure continuous slow
                    // time; with the defaults, any point above 10 restarts the 60-second count.
                    if (currentSpeed > GPSLimitSpeedTo) gpxc.speedLastUpdate = tc;
                    if (!checkCalcTypeChange(gpxc, -1)) reCalcChangePrice(gpxc.gpxCalcType, gpxc.countElement);
                }
            }
            return true;
        }
        // Km segments charge count times price, and can add a time-based second tier.
        if ((gpxc.gpxCalcType == GpxCalcType.KM_CITY) || (gpxc.gpxCalcType == GpxCalcType.KM_INTERCITY)) {//Рассчитывать двигаясь
            gpxc.countElement += meters;
            gpxc.totalSum = gpxc.countElement * gpxc.price;
            // Second tier by minutes. With price2 5, valueFrom2 10 and valueTo2 30: 4 minutes add
            // nothing, 20 minutes give (20-10)*5 = 50, and 40 minutes are capped at (30-10)*5 =
            // 100. A valueTo2 of 0 removes the cap.
            if (gpxc.price2 != 0) {
                gpxc.countElement2 = min;
                if (gpxc.valueTo2 > min || gpxc.valueTo2 == 0) {
                    if (min >= gpxc.valueFrom2) {
                        gpxc.totalSum2 = (min - gpxc.valueFrom2) * gpxc.price2;
                    }
                } else {
                    gpxc.totalSum2 = (gpxc.valueTo2 - gpxc.valueFrom2) * gpxc.price2;
                }
            }
            if (gpxc.summaAddFixed == 0) {
                gpxc.summaAddFixed = getAddFixedPrice(gpxc);
            }
            // Same slow check as in KM_LANDING.
            if (((tc - gpxc.speedLastUpdate) / 1000000000) >= GPSLimitTimeTo && currentSpeed <= GPSLimitSpeedTo) {
                if ((!isLocal) && (this.GPXRateListObject.getCountGPXRatesByType(this.OrderRate, this.taximeterHourPayCalcType) == 0)) {
                    reCalcChangePrice(gpxc.gpxCalcType, gpxc.countElement);
                } else {
                    startNewCalcType(taximeterHourPayCalcType, 0, -1);
                }
            } else {
                if (currentSpeed > GPSLimitSpeedTo) gpxc.speedLastUpdate = tc;
                // City and intercity swap when the position crosses a rect edge. When the type
                // stays the same, only a price or zone change opens a new segment.
                GpxCalcTypeResult GPXCR = getGPXCalcTypeKm();
                if (GPXCR.gpxCalcType == gpxc.gpxCalcType) {
                    if (!checkCalcTypeChange(gpxc, GPXCR.zoneKey))
                        reCalcChangePrice(gpxc.gpxCalcType, gpxc.countElement);
                } else {
                    startNewCalcType(GPXCR.gpxCalcType, 0, GPXCR.zoneKey);
                }
            }
            return true;
        }
        // Time-based segments: HOUR_PAY counts hours and PER_MINUTE counts minutes, both at
        // millisecond precision, so 90 minutes give 1.5 for HOUR_PAY.
        if ((gpxc.gpxCalcType.equals(GpxCalcType.HOUR_PAY)) || (gpxc.gpxCalcType.equals(GpxCalcType.PER_MINUTE))) {
            if (gpxc.gpxCalcType.equals(GpxCalcType.HOUR_PAY)) {//Повременной тариф за час
                gpxc.countElement = (Now - gpxc.dateBegin) / 3600000F;
            }
            if (gpxc.gpxCalcType.equals(GpxCalcType.PER_MINUTE)) {//Повременной тариф за минуту
                gpxc.countElement = (Now - gpxc.dateBegin) / 60000F;
                // The PER_MINUTE second tier is by distance and uses the same window rule as the
                // km tier.
                if (gpxc.price2 != 0) {
                    gpxc.countElement2 += meters;
                    if (gpxc.valueTo2 > gpxc.countElement2 || gpxc.valueTo2 == 0) {
                        if (gpxc.countElement2 >= gpxc.valueFrom2) {
                            gpxc.totalSum2 = (gpxc.countElement2 - gpxc.valueFrom2) * gpxc.price2;
                        }
                    } else {
                        gpxc.totalSum2 = (gpxc.valueTo2 - gpxc.valueFrom2) * gpxc.price2;
                    }
                }
            }
            gpxc.totalSum = gpxc.countElement * gpxc.price;
            if (gpxc.summaAddFixed == 0) {
                gpxc.summaAddFixed = getAddFixedPrice(gpxc);
            }
            // Fast check: GPSLimitTimeFrom seconds with the speed kept at or above
            // GPSLimitSpeedFrom, since speedLastUpdate is refreshed on every slower point. Leaving
            // goes to KM_LANDING while included distance remains, otherwise to the km type.
            if (((tc - gpxc.speedLastUpdate) / 1000000000) >= GPSLimitTimeFrom && currentSpeed >= GPSLimitSpeedFrom) {
                if (KmIncluded > 0 && KmIncluded > getCountElement(GpxCalcType.KM_LANDING)) {
                    startNewCalcType(GpxCalcType.KM_LANDING, 0, -1);
                } else {
                    GpxCalcTypeResult GPXCR = getGPXCalcTypeKm();
                    startNewCalcType(GPXCR.gpxCalcType, 0, GPXCR.zoneKey);
                }
            } else {
                if (currentSpeed < GPSLimitSpeedFrom) gpxc.speedLastUpdate = tc;
                if (!checkCalcTypeChange(gpxc, -1)) reCalcChangePrice(gpxc.gpxCalcType, gpxc.countElement);
            }
        } else if (gpxc.gpxCalcType == GpxCalcType.IDLE) {
            // IDLE charges StopPrice per minute. Reaching the StopPriceSwitch speed, when it is
            // non-zero, goes straight to a km type without checking KM_LANDING. Any other type,
            // such as START or STOP, only gets the mileage and speed updates made above.
            gpxc.countElement = (Now - gpxc.dateBegin) / 60000F;
            if (gpxc.summaAddFixed == 0) {
                gpxc.summaAddFixed = getAddFixedPrice(gpxc);
            }
            gpxc.totalSum = gpxc.countElement * gpxc.price;
            if (StopPriceSwitch != 0 && currentSpeed >= StopPriceSwitch) {
                GpxCalcTypeResult GPXCR = getGPXCalcTypeKm();
                startNewCalcType(GPXCR.gpxCalcType, 0, GPXCR.zoneKey);
            } else {
                reCalcChangePrice(gpxc.gpxCalcType, gpxc.countElement);
            }
        }
        return true;
    }

    /**
     * Rounds according to PriceRoundMethod (0 nearest, 1 up, 2 down) to the step chosen by
     * PriceRoundType. Unknown method or type values return the price unchanged.
     */
    public double GetRoundPrice(double price) {
        double result = price;
        // Nearest-step examples: 17 with a step of 5 gives 15 (remainder 2 < 2.5) and 18 gives 20.
        // 1249 with a step of 100 gives round(12.49)*100 = 1200, and 17.5 with a step of one gives
        // 18.
        if (PriceRoundMethod == 0) {
            switch (PriceRoundType) {
                case 0://Не округлять
                    result = price;
                    break;
                case 1://Рубль
                    result = Math.round(price);
                    break;
                case 2://5 рублей
                    double modulo = price % 5;
                    if (modulo < 2.5) result = price - modulo;
                    else result = price - modulo + 5;
                    break;
                case 3://10 рублей
                    // Math.round rounds halves up, so 15 gives 20 and 14.9 gives 10.
                    result = Math.round(price / 10) * 10;
                    break;
                case 4: //100 рублей
                    result = Math.round(price / 100) * 100;
                    break;
                case 5://50 рублей
                    modulo = price % 50;
                    if (modulo < 25) result = price - modulo;
                    else result = price - modulo + 50;
                    break;
                case 6://Произвольное
                    modulo = price % PriceRoundValue;
                    // PriceRoundValue / 2 is integer division. With 20, a price of 27 (remainder
                    // 7) rounds to 20 and 33 (remainder 13) rounds to 40.
                    if (modulo < PriceRoundValue / 2) result = price - modulo;
                    else result = price - modulo + PriceRoundValue;
                    break;
            }
        }
        //округлять в большую сторону
        if (PriceRoundMethod == 1) {
            // Up: only a non-zero remainder moves the price, so with a step of 10, 100 stays 100
            // and 101 becomes 110.
            switch (PriceRoundType) {
                case 0://Не округлять
                    result = price;
                    break;
                case 1://Рубль
                    result = Math.ceil(price);
                    break;
                case 2://5 рублей
                    double modulo = price % 5;
                    if (modulo > 0) result = price - modulo + 5;
                    break;
                case 3://10 рублей
                    modulo = price % 10;
                    if (modulo > 0) result = price - modulo + 10;
                    break;
                case 4: //100 рублей
                    modulo = price % 100;
                    if (modulo > 0) result = price - modulo + 100;
                    break;
                case 5://50 рублей
                    modulo = price % 50;
                    if (modulo > 0) result = price - modulo + 50;
                    break;
                case 6://Произвольное
                    modulo = price % PriceRoundValue;
                    if (modulo > 0) result = price - modulo + PriceRoundValue;
                    break;
            }
        }
        //округлять в меньшую сторону
        if (PriceRoundMethod == 2) {
            // Down: the remainder is dropped, so 149 becomes 100 with a step of 50 and 17 becomes
            // 15 with a step of 5.
            switch (PriceRoundType) {
                case 0://Не округлять
                    result = price;
                    break;
                case 1://Рубль
                    result = Math.floor(price);
                    break;
                case 2://5 рублей
                    double modulo = price % 5;
                    if (modulo > 0) result = price - modulo;
                    break;
                case 3://10 рублей
                    modulo = price % 10;
                    if (modulo > 0) result = price - modulo;
                    break;
                case 4: //100 рублей
                    modulo = price % 100;
                    if (modulo > 0) result = price - modulo;
                    break;
                case 5://50 рублей
                    modulo = price % 50;
                    if (modulo > 0) result = price - modulo;
                    break;
                case 6://Произвольное
                    modulo = price % PriceRoundValue;
                    if (modulo > 0) result = price - modulo;
                    break;
            }
        }

        return result;
    }

    /**
     * Non-taximeter orders use PriceFull or Price. Taximeter orders rebuild the amount from
     * segments, the pre-calculated price, per-type km discounts, add-on services and the landing
     * discount. Either way the result goes through GetPriceWithDiscount and then GetRoundPrice.
     */
    public double GetFinalPrice(boolean CalcMinSumTaximeter) {
        double result = 0;
        double CalcAddonsFixed = 0;
        double CalcAddonsPercent = 0;
        double TaximeterLandingLocal = 0;

        result = PriceFull == 0 ? Price : PriceFull;
        if (isTaximeter) {
            result = GPXGetSum(CalcMinSumTaximeter);
            if (isAddPreCalculatedPrice) {
                result += PreCalculatedPrice;
            }
            if (isDiscount) {
                // A fixed km discount applies only when the km sum reaches it, while the
                // percentage is taken of that sum. A sum of 80 with fixed 100 and 10% therefore
                // removes only 8.
                if (DiscountsObject.vFixedDiscountTypeTaximeterKmCity != 0 || DiscountsObject.vPercentDiscountTypeTaximeterKmCity != 0) {
                    double Sum = getSumByCalcType(GpxCalcType.KM_CITY);
                    if (DiscountsObject.vFixedDiscountTypeTaximeterKmCity <= Sum) {
                        result -= DiscountsObject.vFixedDiscountTypeTaximeterKmCity;
                    }
                    result -= (Sum * DiscountsObject.vPercentDiscountTypeTaximeterKmCity) / 100;
                }
                if (DiscountsObject.vFixedDiscountTypeTaximeterKmInterCity != 0 || DiscountsObject.vPercentDiscountTypeTaximeterKmInterCity != 0) {
                    double Sum = getSumByCalcType(GpxCalcType.KM_INTERCITY);
                    if (DiscountsObject.vFixedDiscountTypeTaximeterKmInterCity <= Sum) {
                        result -= DiscountsObject.vFixedDiscountTypeTaximeterKmInterCity;
                    }
                    result -= (Sum * DiscountsObject.vPercentDiscountTypeTaximeterKmInterCity) / 100;
                }
            }
            CalcAddonsFixed = OtherServicesObject.vSumFixed;
            CalcAddonsPercent = OtherServicesObject.vSumPercent;
            // Percentage add-ons are computed on the result so far, so 10% of 240 adds 24, then
            // reduced by the other-service percentage discount.
            if (CalcAddonsPercent != 0) {
                CalcAddonsPercent = (CalcAddonsPercent * result) / 100;
                if (isDiscount) {
                    CalcAddonsPercent -= (CalcAddonsPercent * DiscountsObject.vPercentDiscountTypeOtherService) / 100;
                }
                result += CalcAddonsPercent;
            }
            if (CalcAddonsFixed != 0) {
                if (isDiscount) {
                    // The fixed add-on is reduced by vFixedDiscountTypeOtherService as a
                    // percentage of itself: 30 with 10 leaves 27.
                    CalcAddonsFixed -= (CalcAddonsFixed * DiscountsObject.vFixedDiscountTypeOtherService) / 100;
                }
                result += CalcAddonsFixed;
            }
            if (PriceLanding != 0) {
                if (isDiscount) {
                    // The landing discount removes the smaller of PriceLanding and the fixed
                    // landing discount, plus a percentage of PriceLanding.
                    TaximeterLandingLocal = PriceLanding < DiscountsObject.vFixedDiscountTypeTaximeterLanding ? PriceLanding : DiscountsObject.vFixedDiscountTypeTaximeterLanding;
                    result -= TaximeterLandingLocal;
                    if (DiscountsObject.vPercentDiscountTypeTaximeterLanding != 0) {
                        result -= (PriceLanding * DiscountsObject.vPercentDiscountTypeTaximeterLanding) / 100;
                    }
                }
            }
            // A taximeter result of exactly 0 falls back to Price.
            if (result == 0) result = this.Price;
        }

        return GetRoundPrice(GetPriceWithDiscount(result));
    }

    /**
     * Does nothing unless isDiscount is set. A positive vLimitMaxFixed replaces the percent and
     * fixed discounts: 250 with 100 gives 150, and 80 gives 0. Otherwise the percentage applies
     * first, then the fixed amount with a floor of 0, so 300 with 10% and 50 gives 220. Points are
     * then taken off, computed from the original Sum and again floored at 0.
     */
    public double GetPriceWithDiscount(double Sum) {
        double result = Sum;
        if (isDiscount) {
            if (DiscountsObject.vLimitMaxFixed > 0) {//Лимит максимальной скидки в рублях
                if (Sum <= DiscountsObject.vLimitMaxFixed) {
                    result = 0;
                } else {
                    result -= DiscountsObject.vLimitMaxFixed;
                }
            } else {
                if (DiscountsObject.vPercentDiscountTypePrice > 0) {//Общая скидка на сумму заказа в %
                    result = ((100 - DiscountsObject.vPercentDiscountTypePrice) * Sum) / 100;
                }
                if (DiscountsObject.vFixedDiscountTypePrice > 0) {//Общая скидка на сумму заказа в фикс.руб.
                    if (result - DiscountsObject.vFixedDiscountTypePrice > 0) {
                        result -= DiscountsObject.vFixedDiscountTypePrice;
                    } else {
                        result = 0;
                    }
                }
            }
            if (DiscountsObject.vPointsExists && Sum != 0) {
                result -= DiscountsObject.GetDiscountValuePoints(Sum, POINTS);
                if (result < 0) result = 0;
            }
        }
        return result;
    }

    /**
     * Price before discounts and rounding. For taximeter orders it takes the segment sum, adds the
     * percentage add-on on that sum, then the fixed add-on, and last the pre-calculated price: 200
     * with 10%, 30 and a pre-calculated 40 gives 290.
     */
    public double GetFullPrice(boolean CalcMinSumTaximeter) {
        double result = PriceFull == 0 ? Price : PriceFull;
        double CalcAddonsFixed = 0;
        double CalcAddonsPercent = 0;
        if (isTaximeter) {
            result = GPXGetSum(CalcMinSumTaximeter);
            CalcAddonsFixed = OtherServicesObject.vSumFixed;
            CalcAddonsPercent = OtherServicesObject.vSumPercent;
            if (CalcAddonsPercent != 0) {
                CalcAddonsPercent = (CalcAddonsPercent * result) / 100;
                result += CalcAddonsPercent;
            }
            result += CalcAddonsFixed;
            if (isAddPreCalculatedPrice) {
                result += PreCalculatedPrice;
            }
        }
        return result;
    }

    /**
     * Fills the previous-order summary for an order priced by the taximeter. It stores the current
     * Price as text, resource strings for trace and rate, placeholders for debt and full price,
     * and PrevHourpay 0.
     */
    public void SetLocalPrevOrder() {
        this.PrevHourpay = 0;
        DecimalFormat df = new DecimalFormat("#.##");
        this.PrevPrice = df.format(this.Price);
        this.PrevFullTrace = LocalSettings.getStringRes(R.string.PayByTaximeter);
        this.PrevZakazRate = LocalSettings.getStringRes(R.string.Taximeter);
        this.PrevDebt = "---";
        this.PrevPriceFull = "---";
    }

    /**
     * Compares each service's current count with its pending count. It sends OSDE for a service
     * going from used to 0 and OSSE for one going from 0 to used; a change between two non-zero
     * counts sends nothing. clearNext runs afterwards, whatever the send results.
     */
    public void SendUpdateOtherServices() {
        if (isLocal) return;
        if (TCPThread == null) return;
        if (!isAuth) return;
        OtherServicesList.OtherServiceItem OtherServiceObject;
        for (int j = 0; j < this.OtherServicesObject.Value.size(); j++) {
            OtherServiceObject = this.OtherServicesObject.Value.get(j);
            if ((OtherServiceObject.oscount > 0) && (OtherServiceObject.oscountNext == 0)) {
                sendTCPCommand("OSDE KEY=\"" + Integer.toString(OtherServiceObject.id) + "\"");
            }
            if ((OtherServiceObject.oscount == 0) && (OtherServiceObject.oscountNext > 0)) {
                sendTCPCommand("OSSE KEY=\"" + Integer.toString(OtherServiceObject.id) + "\"");
            }
        }
        OtherServicesObject.clearNext();
    }

    /**
     * Parses a segment report for the current order only and returns false for other orders. Times
     * are moved to the local clock by adding ServerTimeDiff. A known mobile key is merged only
     * when the incoming count is larger, by adding the incoming values to the stored ones; an
     * unknown key becomes a new synced segment.
     */
    public boolean ParceGPXCalcItem(String CmdStr) {
        int OK = TypeUtils.strToInt(AccountsManager.getCommandValue(CmdStr, "OK"));
        if (OK != this.ZakazUniKey) return false;
        GpxCalc gpxc = new GpxCalc();
        gpxc.mobileKey = TypeUtils.strToInt(AccountsManager.getCommandValue(CmdStr, "MK"));
        gpxc.countElement = TypeUtils.strToFloat(AccountsManager.getCommandValue(CmdStr, "CE"));
        gpxc.dateBegin = TypeUtils.dateTimeStringToLong(AccountsManager.getCommandValue(CmdStr, "DB")) + this.ServerTimeDiff;
        gpxc.dateEnd = TypeUtils.dateTimeStringToLong(AccountsManager.getCommandValue(CmdStr, "DE")) + this.ServerTimeDiff;
        gpxc.price = TypeUtils.strToFloat(AccountsManager.getCommandValue(CmdStr, "PR"));
        gpxc.totalSum = TypeUtils.strToFloat(AccountsManager.getCommandValue(CmdStr, "SUM"));
        gpxc.countElement2 = TypeUtils.strToFloat(AccountsManager.getCommandValue(CmdStr, "CE2"));
        gpxc.price2 = TypeUtils.strToFloat(AccountsManager.getCommandValue(CmdStr, "PR2"));
        gpxc.totalSum2 = TypeUtils.strToFloat(AccountsManager.getCommandValue(CmdStr, "SUM2"));
        gpxc.summaAddFixed = TypeUtils.strToFloat(AccountsManager.getCommandValue(CmdStr, "AF"));
        gpxc.mileage = TypeUtils.strToFloat(AccountsManager.getCommandValue(CmdStr, "MI"));
        // CT holds the numeric calc type value, the same one GPXSendSync writes.
        gpxc.gpxCalcType = GpxCalcType.getByValue(TypeUtils.strToInt(AccountsManager.getCommandValue(CmdStr, "CT")));
        gpxc.trackPoints = TypeUtils.strToInt(AccountsManager.getCommandValue(CmdStr, "TP"));
        gpxc.zoneKey = TypeUtils.strToInt(AccountsManager.getCommandValue(CmdStr, "ZK"));
        synchronized (gpxCalcList) {
            for (int i = 0; i < gpxCalcList.size(); i++) {
                GpxCalc gpxc2 = gpxCalcList.get(i);
                if (gpxc.mobileKey == gpxc2.mobileKey) {
                    if (gpxc.countElement > gpxc2.countElement) {
                        gpxc2.countElement += gpxc.countElement;
                        gpxc2.totalSum += gpxc.totalSum;
                        gpxc2.trackPoints += gpxc.trackPoints;
                        gpxc2.countElement2 += gpxc.countElement2;
                        gpxc2.totalSum2 += gpxc.totalSum2;
                        gpxc2.summaAddFixed += gpxc.summaAddFixed;
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        // The order key and sync flag are set only for a new entry; marking it synced makes
        // GPXSendSync skip it.
        gpxc.orderKey = OK;
        gpxc.isSync = true;

        synchronized (gpxCalcList) {
            gpxCalcList.add(gpxc);
        }
        return true;
    }

    /**
     * Requests segment data for one order; like the other request methods, it stays silent when
     * not connected or not authorized.
     */
    public void SendRequestGPXCalc(int ZakazUniKey) {
        if ((TCPThread != null) && (isAuth)) {
            sendTCPCommand("GPXG OK=\"" + Integer.toString(ZakazUniKey) + "\"");
        }
    }

    public void sendRequestZoneRect() {
        if ((TCPThread != null) && (isAuth)) {
            sendTCPCommand("ZONR");
        }
    }

    public void SendRequestGPXRate() {
        if ((TCPThread != null) && (isAuth)) {
            sendTCPCommand("GPXR");
        }
    }

    /**
     * Drops synced segments and keeps unsynced ones, so nothing unreported is removed.
     */
    public void ClearGPXValue() {
        synchronized (gpxCalcList) {
            if (!gpxCalcList.isEmpty()) {
                for (Iterator iter = gpxCalcList.iterator(); iter.hasNext(); ) {
                    GpxCalc gpxc = (GpxCalc) iter.next();
                    if (gpxc.isSync) iter.remove();
                }
            }
        }
    }

    /**
     * Throttled: the counter runs from 0 to 10, so only every 11th call does any work. An empty
     * list deletes the cache file; otherwise a background thread writes the unsynced segments.
     */
    public void GPXSaveUnSync() {
        if (GPXSaveInterval < 10) {
            GPXSaveInterval++;
            return;
        }
        GPXSaveInterval = 0;
        if (gpxCalcList == null) return;
        String fileName = "gpxitem" + Integer.toString(accountInnerKey) + ".tmp";
        if (gpxCalcList.size() == 0) {
            if (!isExternalStoragePresent()) {
                return;
            }
            String path = Environment.getExternalStorageDirectory().getPath() + "/o-taxi/";
            File file = new File(path + fileName);
            // Deleting a file that does not exist just makes File.delete return false.
            file.delete();
            LogUtils.log("Delete file " + path + fileName);
            return;
        }
        try {
            AsyncTaskGPXSaveUnSync task = new AsyncTaskGPXSaveUnSync();
            task.FileName = fileName;
            task.start();
        } catch (IllegalThreadStateException e) {
        }
        LogUtils.log("CacheOrderStateSaveUnSync " + Integer.toString(cacheOrderStateList.size()));
    }

    /**
     * Restores unsynced segments saved by AsyncTaskGPXSaveUnSync and appends them to whatever the
     * list already holds. A missing folder returns quietly; a missing file is logged as a read
     * error.
     */
    public void GPXLoadUnSync() {
        if (!isExternalStoragePresent()) {
            return;
        }

        String fileName = "gpxitem" + Integer.toString(accountInnerKey) + ".tmp";

        String buffer = "";
        BufferedReader reader = null;
        try {
            String path = Environment.getExternalStorageDirectory().getPath() + "/o-taxi/";
            File sdPath = new File(path);
            if (!sdPath.exists()) {
                return;
            }
            File sdFile = new File(sdPath, fileName);
            reader = new BufferedReader(new FileReader(sdFile));
            String readerString = null;
            while ((readerString = reader.readLine()) != null) {
                // Lines are joined without separators; the writer produces a single JSON line.
                buffer += readerString;
            }
        } catch (IOException e) {
            LogUtils.log("Read file error " + fileName);
            return;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                }
            }
        }
        if (buffer.length() == 0) return;

        try {
            JSONObject root = new JSONObject(buffer);

            JSONArray jsonMainNode = root.getJSONArray("ITEMS");

            for (int i = 0; i < jsonMainNode.length(); i++) {
                JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);
                GpxCalc gpxc = new GpxCalc();
                gpxc.countElement = TypeUtils.strToFloat(jsonChildNode.optString("CE", "0"));
                gpxc.gpxCalcType = GpxCalcType.getByValue(TypeUtils.strToInt(jsonChildNode.optString("CT", "0")));
                gpxc.orderKey = TypeUtils.strToInt(jsonChildNode.optString("OK", "0"));
                gpxc.mobileKey = TypeUtils.strToInt(jsonChildNode.optString("MK", "0"));
                gpxc.zoneKey = TypeUtils.strToInt(jsonChildNode.optString("ZK", "0"));
                gpxc.trackPoints = TypeUtils.strToInt(jsonChildNode.optString("TP", "0"));
                gpxc.totalSum = TypeUtils.strToFloat(jsonChildNode.optString("SUM", "0"));
                gpxc.countElement2 = TypeUtils.strToFloat(jsonChildNode.optString("CE2", "0"));
                gpxc.price2 = TypeUtils.strToFloat(jsonChildNode.optString("PR2", "0"));
                gpxc.totalSum2 = TypeUtils.strToFloat(jsonChildNode.optString("SUM2", "0"));
                gpxc.summaAddFixed = TypeUtils.strToFloat(jsonChildNode.optString("AF", "0"));
                gpxc.mileage = TypeUtils.strToFloat(jsonChildNode.optString("MI", "0"));
                gpxc.price = TypeUtils.strToFloat(jsonChildNode.optString("PR", "0"));
                // Dates are parsed as they were saved, on the local clock; serverTimeDiff keeps
                // its GpxCalc default.
                gpxc.dateEnd = TypeUtils.dateTimeStringToLong(jsonChildNode.optString("DE", ""));
                gpxc.dateBegin = TypeUtils.dateTimeStringToLong(jsonChildNode.optString("DB", ""));
                gpxc.isSync = false;

                synchronized (gpxCalcList) {
                    gpxCalcList.add(gpxc);
                }
            }

        } catch (JSONException e) {
            // On malformed JSON, entries parsed before the error stay in the list.
            e.printStackTrace();
        }

        synchronized (gpxCalcList) {
            // Sorted by GpxCalc's own ordering so the last element is treated as the newest; its
            // order key and type become the last-taximeter markers.
            Collections.sort(gpxCalcList);
            if (gpxCalcList.size() > 0) {
                GpxCalc gpxc = gpxCalcList.get(gpxCalcList.size() - 1);
                this.LastOrderKeyTaximeter = gpxc.orderKey;
                this.lastOrderTaximeterType = gpxc.gpxCalcType;
            }
        }
    }

    /**
     * Applies the price-change rules whose active type matches. Each segment of the current order
     * with the rule's changing type is repriced to newPrice, unless it is already at that price,
     * below minCountElement, or has both price and totalSum at 0. Only totalSum is recalculated,
     * as countElement times newPrice; the segment is marked unsynced and sent again.
     */
    private void reCalcChangePrice(GpxCalcType currentGpxCalcType, double countElement) {
        if (this.GPXRateListObject.CalcChangePriceList.size() == 0) return;
        synchronized (GPXRateListObject.CalcChangePriceList) {
            for (int i = 0; i < GPXRateListObject.CalcChangePriceList.size(); i++) {
                GpxRateList.GpxCalcChangePriceItem item = GPXRateListObject.CalcChangePriceList.get(i);
                if (item.calcTypeActive.equals(currentGpxCalcType)) {
                    for (int j = 0; j < gpxCalcList.size(); j++) {
                        GpxCalc gpxc = gpxCalcList.get(j);
                        if (gpxc.orderKey != this.ZakazUniKey) {
                            continue;
                        }
                        if ((gpxc.gpxCalcType != item.calcTypeChanging)) {
                            continue;
                        }
                        if (item.newPrice == gpxc.price) {
                            continue;
                        }
                        if (item.minCountElement > gpxc.countElement) {
                            continue;
                        }
                        if ((gpxc.price == 0) && (gpxc.totalSum == 0)) {
                            continue;
                        }
                        gpxc.price = item.newPrice;
                        gpxc.totalSum = gpxc.countElement * item.newPrice;
                        gpxc.isSync = false;
                        GPXSendSync(gpxc);
                        LogUtils.log("GPX recalc change price TYPE=" + gpxc.gpxCalcType.name());
                    }
                }
            }
        }
    }

    /**
     * Asks for confirmation before changing free or busy status; only Yes sends the request.
     */
    public void setDriverState(final Context ctx, final boolean isFree) {
        String MsgSet = ctx.getText(R.string.QuestionSetBusy).toString();
        if (isFree) {
            MsgSet = ctx.getText(R.string.QuestionSetFree).toString();
        }
        new AlertDialog.Builder(ctx).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(ctx.getText(R.string.Warning).toString())
                .setMessage(MsgSet)
                .setPositiveButton(ctx.getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int id) {
                        sendRequestFree(isFree);
                        di.dismiss();
                        LogUtils.log("frame_one_account_IsFree Yes");
                    }
                })
                .setNegativeButton(ctx.getText(R.string.No).toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int id) {
                        di.dismiss();
                        LogUtils.log("frame_one_account_IsFree No");
                    }
                }).create().show();
    }

    public void SendRequestAds() {
        if ((TCPThread != null) && (isAuth)) {
            sendTCPCommand("ADSG");
        }
    }

    public void sendAccountPrevOrders(int Count) {
        if ((TCPThread != null) && (isAuth)) {
            sendTCPCommand("PREV COUNT=\"" + Integer.toString(Count) + "\"");
        }
    }

    /**
     * AV is 1 or 0 according to isAvail; State is inserted as given.
     */
    public void sendGPSDeviceState(String State, boolean isAvail) {
        if ((TCPThread != null) && (isAuth)) {
            String CMD = "GPSD STATE=\"" + State + "\" AV=\"";
            if (isAvail) {
                CMD += "1\"";
            } else {
                CMD += "0\"";
            }
            sendTCPCommand(CMD);
        }
    }

    public void sendCreateOrder(int ZoneKey) {
        if ((TCPThread != null) && (isAuth)) {
            sendTCPCommand("DCOE ZONEKEY=\"" + Integer.toString(ZoneKey) + "\"");
        }

    }

    /**
     * Returns whether the state is offline-enabled. Such changes are timestamped in server time,
     * given a random mobile key, queued and saved; the whole queue is then sent and local state
     * changes at once. Other states are sent once and not queued, and ZakazState is not changed
     * here.
     */
    public boolean changeOrderState(
            String Command,
            int ZakazUniKey,
            int OrderState,
            String Price,
            String PriceFull,
            String KmBeginHourPay,
            String KmEndHourPay,
            String ExitType,
            String PricePointsStr) {

        boolean isOffline = ZakazPlaceObject.getisOfflineEnabled(OrderState);

        OrderStateDto os = new OrderStateDto();
        os.command = Command;
        os.orderKey = ZakazUniKey;
        os.orderState = OrderState;
        os.price = Price;
        os.priceFull = PriceFull;
        os.kmBeginHourPay = KmBeginHourPay;
        os.kmEndHourPay = KmEndHourPay;
        os.orderExitType = ExitType;
        os.pricePoints = PricePointsStr;

        if (isOffline) {

            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy H:mm:ss");
            // The timestamp is taken at queueing time, on the server clock.
            os.Date = formatter.format(System.currentTimeMillis() - ServerTimeDiff);

            os.mobileKey = RandomValue.getRandomValue();

            synchronized (cacheOrderStateList) {
                cacheOrderStateList.add(os);
                // Saved while the lock is held; the save thread takes the same lock when it runs,
                // so it waits until this block ends.
                cacheOrderStateSaveUnSync();
            }
            // Sends every queued entry, including older ones still waiting for their sync.
            sendOrderStateCache();
            // State 100 with a connection thread clears the current order directly, bypassing
            // setOrderState with its sound and timer handling. Without a thread, the change goes
            // through setOrderState.
            if ((OrderState == 100) && (TCPThread != null)) {
                ZakazState = 100;
                this.ZakazUniKey = 0;
                LocalSettings.CurrentAccountZakaz = -1;
            } else {
                setOrderState(OrderState);
            }
            LogUtils.log("ChangeOrderState");
        } else {

            sendOrderState(os);
        }
        return isOffline;
    }

    /**
     * Applies a new order state locally. It plays the order's sound pattern or a fallback, updates
     * the timer fields, and starts the taximeter or moves it out of waiting when auto-start is on.
     * Synchronized on the account.
     */
    public synchronized void setOrderState(int newOrderState) {
        if ((ZakazUniKey != 0) && (!((this.JShowPrevZakaz == true) && (newOrderState == 100)))) {
            // When PlayOrderPattern returns false, a generic SndOrderUpdate sound with flash light
            // is broadcast instead.
            if (!this.AudioFileListObject.PlayOrderPattern(ZakazUniKey, newOrderState, (int) this.Price)) {
                Intent intent = new Intent(MessageServiceAction.SERVICE.name())
                        .putExtra("SoundName", "SndOrderUpdate");
                intent.putExtra("isVibro", false);
                intent.putExtra("isFlashLight", true);
                LocalMessageService.sendBroadCast(intent);
            }
        }
        ZakazState = newOrderState;

        // The timer type for each state comes from the order-state list; a type above 0 restarts
        // TimerStart even when the state did not change.
        TimerType = ZakazPlaceObject.getZakazPlaceTimerType(newOrderState);

        if (TimerType == 0) TimerStart = 0;

        if (TimerType > 0) {
            TimerStart = System.currentTimeMillis();
        }

        if (newOrderState == 8) {
            TimerStartTaxiGo = System.nanoTime();
        } else {
            TimerStartTaxiGo = 0;
        }
        // Auto-start: with the defaults, entering state 8 with isTaximeter set starts KM_CITY, or
        // KM_LANDING when KmIncluded is positive.
        if ((isAutoStartGPS) && (taximeterStartZakazPlaceBegin == newOrderState) && (isTaximeter) && (!isTaximeterProcess)) {
            if ((KmIncluded > 0) && ((this.taximeterStartGPXCalcType == GpxCalcType.KM_CITY) || (this.taximeterStartGPXCalcType == GpxCalcType.KM_INTERCITY))) {
                startTaximeter(GpxCalcType.KM_LANDING);
            } else {
                startTaximeter(this.taximeterStartGPXCalcType);
            }
        }
        // Leaving the start state while running: if the queue still holds a change to the start
        // state for this order, the switch out of WAIT is skipped.
        if ((isAutoStartGPS) && (taximeterStartZakazPlaceBegin != newOrderState) && (isTaximeter) && (isTaximeterProcess)) {
            boolean ChangeWait = true;
            synchronized (cacheOrderStateList) {
                for (Iterator iterator = cacheOrderStateList.iterator(); iterator.hasNext(); ) {
                    OrderStateDto os = (OrderStateDto) iterator.next();
                    if (os.orderState == taximeterStartZakazPlaceBegin) {
                        if (os.orderKey == this.ZakazUniKey) {
                            ChangeWait = false;
                            break;
                        }
                    }
                }
            }
            if (ChangeWait) gpxCalcTypeChangeFromWait();
        }
    }

    /**
     * Sends every queued change and returns how many sendTCPCommand accepted. Nothing is removed
     * here; entries leave through CacheOrderStateSetSync. Local and unauthorized accounts send
     * nothing.
     */
    public synchronized int sendOrderStateCache() {
        if (isLocal) return 0;
        if (!isAuth) return 0;
        if (cacheOrderStateList.size() == 0) return 0;
        OrderStateDto os;
        boolean Res = false;
        int k = 0;
        synchronized (cacheOrderStateList) {
            for (int i = 0; i < cacheOrderStateList.size(); i++) {
                os = cacheOrderStateList.get(i);
                Res = sendOrderState(os);
                if (Res) k++;
            }
        }
        LogUtils.log("SendOrderStateCache " + Integer.toString(cacheOrderStateList.size()));
        return k;
    }

    /**
     * Builds one command line from the DTO: MK, DA and KEY when set, then fields that depend on
     * the command. For example, SETS for order 42 in state 8 with no mobile key, date or price
     * gives SETS KEY="42" ZakazPlace="8".
     */
    public boolean sendOrderState(OrderStateDto os) {
        boolean Res = false;
        String cmd = os.command;
        if (os.mobileKey != 0) {
            cmd += " MK=\"" + Integer.toString(os.mobileKey) + "\"";
        }
        if (os.Date.length() > 0) {
            cmd += " DA=\"" + os.Date + "\"";
        }
        if (os.orderKey != 0) {
            cmd += " KEY=\"" + Integer.toString(os.orderKey) + "\"";
        }

        // Command names are matched ignoring case.
        if (os.command.equalsIgnoreCase("SETS")) {
            cmd += " ZakazPlace=\"" + Integer.toString(os.orderState) + "\"";
            LogUtils.log("SendOrderState OrderState=" + os.orderState);
            if (os.price.length() > 0) {
                cmd += " PRICE=\"" + os.price + "\"";
            }
            if (os.priceFull.length() > 0) {
                cmd += " PRICEFULL=\"" + os.priceFull + "\"";
            }
            if (os.orderExitType.length() > 0) {
                cmd += " OET=\"" + os.orderExitType + "\"";
            }
            if (os.pricePoints.length() > 0) {
                cmd += " PricePointsStr=\"" + os.pricePoints + "\"";
            }
        }

        if (os.command.equalsIgnoreCase("ODOM")) {
            if (os.kmBeginHourPay.length() > 0) {
                cmd += " KmBeginHourPay=\"" + os.kmBeginHourPay + "\"";
            }
            if (os.kmEndHourPay.length() > 0) {
                cmd += " KmEndHourPay=\"" + os.kmEndHourPay + "\"";
            }
        }


        if ((os.command.equalsIgnoreCase("SETP")) && (os.price.length() > 0)) {
            cmd += " Price=\"" + os.price + "\"";
        }

        Res = sendTCPCommand(cmd);

        return Res;
    }

    /**
     * An empty queue deletes ositem<key>.tmp; otherwise a background thread writes the whole
     * queue.
     */
    public void cacheOrderStateSaveUnSync() {
        if (cacheOrderStateList == null) return;
        String fileName = "ositem" + Integer.toString(accountInnerKey) + ".tmp";
        if (cacheOrderStateList.size() == 0) {
            if (!isExternalStoragePresent()) {
                return;
            }
            String path = Environment.getExternalStorageDirectory().getPath() + "/o-taxi/";
            File file = new File(path + fileName);
            file.delete();
            LogUtils.log("Delete file " + path + fileName);
            return;
        }

        try {
            AsyncTaskCacheOrderStateSaveUnSync task = new AsyncTaskCacheOrderStateSaveUnSync();
            task.FileName = fileName;
            task.start();
        } catch (IllegalThreadStateException e) {
        }
        LogUtils.log("CacheOrderStateSaveUnSync " + Integer.toString(cacheOrderStateList.size()));
    }

    /**
     * Appends saved entries to the queue, keeping their saved mobile key and date; missing keys
     * fall back to defaults, with Command defaulting to SETS. A missing folder returns quietly; a
     * missing file is logged as a read error.
     */
    public void cacheOrderStateLoadUnSync() {
        if (!isExternalStoragePresent()) {
            return;
        }

        String fileName = "ositem" + Integer.toString(accountInnerKey) + ".tmp";

        String buffer = "";
        BufferedReader reader = null;
        try {
            String path = Environment.getExternalStorageDirectory().getPath() + "/o-taxi/";
            File sdPath = new File(path);
            if (!sdPath.exists()) {
                return;
            }
            File sdFile = new File(sdPath, fileName);
            reader = new BufferedReader(new FileReader(sdFile));
            String readerString = null;
            while ((readerString = reader.readLine()) != null) {
                buffer += readerString;
            }
        } catch (IOException e) {
            LogUtils.log("Read file error " + fileName);
            return;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                }
            }
        }
        if (buffer.length() == 0) return;

        try {
            JSONObject root = new JSONObject(buffer);

            JSONArray jsonMainNode = root.getJSONArray("ITEMS");

            for (int i = 0; i < jsonMainNode.length(); i++) {
                JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);
                OrderStateDto os = new OrderStateDto();
                os.command = jsonChildNode.optString("Command", "SETS");
                os.Date = jsonChildNode.optString("Date", "");
                os.mobileKey = TypeUtils.strToInt(jsonChildNode.optString("MobileKey", "0"));
                os.orderKey = TypeUtils.strToInt(jsonChildNode.optString("uniKey", "0"));
                os.orderState = TypeUtils.strToInt(jsonChildNode.optString("OrderState", "0"));
                os.kmBeginHourPay = jsonChildNode.optString("KmBeginHourPay", "");
                os.kmEndHourPay = jsonChildNode.optString("KmEndHourPay", "");
                os.orderExitType = jsonChildNode.optString("OET", "");
                os.pricePoints = jsonChildNode.optString("PricePointsStr", "");
                os.price = jsonChildNode.optString("PRICE", "");
                os.priceFull = jsonChildNode.optString("PRICEFULL", "");

                cacheOrderStateList.add(os);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogUtils.log("CacheOrderStateLoadUnSync " + Integer.toString(cacheOrderStateList.size()));
    }

    /**
     * Removes the first queued entry with this mobile key and rewrites the cache file; returns
     * false when none matches.
     */
    public boolean CacheOrderStateSetSync(int MobileKey) {
        if (cacheOrderStateList == null) return false;
        if (cacheOrderStateList.size() == 0) return false;
        OrderStateDto os;
        for (int i = 0; i < cacheOrderStateList.size(); i++) {
            os = cacheOrderStateList.get(i);
            if (os.mobileKey == MobileKey) {
                LogUtils.log("CacheOrderStateSetSync " + Integer.toString(MobileKey));
                cacheOrderStateList.remove(os);
                cacheOrderStateSaveUnSync();
                return true;
            }
        }
        return false;
    }

    public void sendRequestOperatorCall() {
        if ((TCPThread != null) && (isAuth)) {
            sendTCPCommand("RDTO");
        }
    }

    /**
     * Returns at once when isDriverClientDisabledAppChecked is set or the json is empty. Otherwise
     * both lists are cleared and only DriverClientDisabledApp is refilled from the DISABLEDAPP
     * string array. A broadcast goes out only when that list ends up non-empty.
     */
    public void parceDriverClientDisabledApp(String json) {
        if (isDriverClientDisabledAppChecked) return;
        if (json.length() == 0) return;
        DriverClientDisabledAppNames.clear();
        DriverClientDisabledApp.clear();
        try {
            JSONObject root = new JSONObject(json);

            JSONArray jsonMainNode = root.getJSONArray("DISABLEDAPP");

            for (int j = 0; j < jsonMainNode.length(); j++) {

                String id = jsonMainNode.getString(j);

                DriverClientDisabledApp.add(id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        if (DriverClientDisabledApp.size() == 0) return;

        LocalMessageService.sendBroadCast(new Intent(MessageServiceAction.SERVICE.name())
                .putExtra("DISABLEDAPP", accountInnerKey));
    }

    /**
     * In robot mode it sends RDTO instead of dialing.
     */
    private void callDispatcher(Context ctx) {

        if (isRobotDriverToOperator) {
            sendRequestOperatorCall();
            return;
        }

        if (JDispPhone.length() == 0) return;
        // A device without telephony (PHONE_TYPE_NONE) gets a message instead of a call.
        TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        int tm = tManager.getPhoneType();
        boolean isPhoneAvailable;
        isPhoneAvailable = tm == TelephonyManager.PHONE_TYPE_NONE ? false : true;
        if (!isPhoneAvailable) {
            LocalSettings.showMessage(ctx.getText(R.string.ErrorTelephonyNotAvailable).toString(), ctx);
            return;
        }

        Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + JDispPhone));
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the call start from a context that is not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (ActivityNotFoundException e) {
            LocalSettings.showMessage("Error start Phone Activity !", ctx);
        }
    }

    /**
     * Confirmation dialog; No has no listener, so the dialog simply closes.
     */
    public void CallDisp(final Context ctx) {
        new AlertDialog.Builder(ctx).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(ctx.getText(R.string.Warning).toString())
                .setMessage(ctx.getText(R.string.QuestionCallOperator).toString())
                .setPositiveButton(ctx.getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int id) {
                        callDispatcher(ctx);
                        di.dismiss();
                    }
                })
                .setNegativeButton(ctx.getText(R.string.No).toString(), null).create().show();
    }

    /**
     * Re-sends each cached action packet, skipping empty ones, and returns the count
     * sendTCPCommand accepted; the cache is not emptied here.
     */
    public synchronized int sendCacheActions() {
        if (isLocal) return 0;
        if (!isAuth) return 0;
        if (CacheActionsObject.CacheActionObject.size() == 0) return 0;
        int rc = 0;
        synchronized (this.CacheActionsObject) {
            for (int i = 0; i < this.CacheActionsObject.CacheActionObject.size(); i++) {
                String cmd = this.CacheActionsObject.CacheActionObject.get(i).getTCPPacket();
                if (cmd.length() > 0) {
                    if (sendTCPCommand(cmd)) rc++;
                }
            }
        }
        LogUtils.log("sendCacheActions " + Integer.toString(this.CacheActionsObject.CacheActionObject.size()));
        return rc;
    }

    /**
     * Reports a radio message state and marks the first message whose id equals FileKey as
     * listened; nothing happens when not connected or not authorized.
     */
    public void sendRadioMessageState(int state, int FileKey) {
        if ((TCPThread != null) && (isAuth)) {
            sendTCPCommand("RADP STATE=\"" + Integer.toString(state) + "\" FILEKEY=\"" + Integer.toString(FileKey) + "\"");
            LogUtils.log("SendRadioMessageState STATE=" + Integer.toString(state) + " FILEKEY=" + Integer.toString(FileKey));
            synchronized (messagesList) {
                for (int j = 0; j < messagesList.size(); j++) {
                    DriverMessage DMObject = messagesList.get(j);
                    if (DMObject.id == FileKey) {
                        DMObject.isListen = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds RadioGroupsList from GROUPS, each group with its optional MEMBERS array. Empty
     * input returns false and keeps the old list; malformed JSON returns false with the list
     * cleared and partly filled.
     */
    public boolean parceRadioGroupsList(String json) {
        if (json.length() == 0) return false;
        RadioGroupsList.clear();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray jsonMainNode = root.getJSONArray("GROUPS");
            for (int j = 0; j < jsonMainNode.length(); j++) {
                JSONObject obj = jsonMainNode.getJSONObject(j);
                RadioGroup rgobj = new RadioGroup();
                rgobj.KEY = TypeUtils.strToInt(obj.optString("KEY", "0"));
                rgobj.OWNER = TypeUtils.strToInt(obj.optString("OWNER", "0"));
                rgobj.NAME = obj.optString("NAME", "");

                JSONArray MembersArray = obj.optJSONArray("MEMBERS");
                if (MembersArray != null) {

                    for (int i = 0; i < MembersArray.length(); i++) {
                        // obj is reused for each member; the group fields were read before this
                        // loop, so nothing is lost.
                        obj = MembersArray.getJSONObject(i);
                        RadioGroupMember rmobj = new RadioGroupMember();
                        rmobj.KEY = TypeUtils.strToInt(obj.optString("KEY", "0"));
                        rmobj.ONLINE = TypeUtils.strToInt(obj.optString("ONLINE", "0"));
                        rmobj.PHOTOKEY = TypeUtils.strToInt(obj.optString("PHOTOKEY", "0"));
                        rmobj.CALLSIGN = obj.optString("CALLSIGN", "");
                        rmobj.NICKNAME = obj.optString("NICKNAME", "");
                        rgobj.members.add(rmobj);
                    }
                }
                RadioGroupsList.add(rgobj);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns true after changing the first member entry with this key whose ONLINE differs.
     * Returns false when no such entry exists or every match already has State.
     */
    public boolean updateRadioGroupsList(int DriverUniKey, int State) {
        for (int i = 0; i < RadioGroupsList.size(); i++) {
            RadioGroup rgobj = RadioGroupsList.get(i);
            for (int j = 0; j < rgobj.members.size(); j++) {
                RadioGroupMember rmobj = rgobj.members.get(j);
                if ((rmobj.KEY == DriverUniKey) && (rmobj.ONLINE != State)) {
                    rmobj.ONLINE = State;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the driver appears in any group.
     */
    public boolean isExistsRadioGroupsmember(int DriverUniKey) {
        for (int i = 0; i < RadioGroupsList.size(); i++) {
            RadioGroup rgobj = RadioGroupsList.get(i);
            for (int j = 0; j < rgobj.members.size(); j++) {
                RadioGroupMember rmobj = rgobj.members.get(j);
                if (rmobj.KEY == DriverUniKey) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same clear-then-parse pattern as parceRadioGroupsList, building each TaksaInfoGroup from its
     * JSON object.
     */
    public boolean parceTaksaInfoGroupsList(String json) {
        if (json.length() == 0) return false;
        TaksaInfoGroupList.clear();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray jsonMainNode = root.getJSONArray("LIST");
            for (int j = 0; j < jsonMainNode.length(); j++) {
                TaksaInfoGroupList.add(new TaksaInfoGroup(jsonMainNode.getJSONObject(j)));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
    /**
     * Runs only when other drivers are shown on the map. It sends the box corners with up to eight
     * decimals each, so 0.123456789 becomes 0.12345679.
     */
    public void sendRequestDriversList(double LatTopValue, double LonTopValue, double LatBottomValue, double LonBottomValue){
        if (!this.showOtherDriverOnMap){
            return;
        }
        if ((TCPThread != null) && (isAuth)) {
            DecimalFormat df = new DecimalFormat("#.########");
            String lattopstr =df.format(LatTopValue);
            String lontopstr = df.format(LonTopValue);
            String latbotstr = df.format(LatBottomValue);
            String lonbotstr = df.format(LonBottomValue);
            sendTCPCommand("SDOM LAT_TOP=\"" + lattopstr  + "\" " +
                               "LON_TOP=\"" + lontopstr + "\" " +
                "LAT_BOT=\"" + latbotstr + "\" " +
                        "LON_BOT=\"" + lonbotstr + "\"");
        }
    }
    /**
     * At most two decimals with no trailing zeros: 150 shows as 150 and 99.5 as 99.5.
     */
    public String getPriceAsString(){
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(this.Price);
    }

    /**
     * Name of ZakazState looked up in the order-state list.
     */
    public String getOrderStateName(){
        return this.ZakazPlaceObject.getZakazPlaceName(this.ZakazState);
    }

    /**
     * Worker thread that writes the whole order-state queue as a JSON object whose ITEMS array
     * holds one object per entry. It uses the keys cacheOrderStateLoadUnSync reads and overwrites
     * the file.
     */
    public class AsyncTaskCacheOrderStateSaveUnSync extends Thread {
        public String FileName = "";

        public void run() {
            if (cacheOrderStateList == null) return;
            if (cacheOrderStateList.size() == 0) return;
            if (!isExternalStoragePresent()) {
                return;
            }
            String json = "";
            int k = 0;
            // Built under the queue lock and written after the lock is released, so file I/O does
            // not block queueing.
            synchronized (cacheOrderStateList) {
                json = "{\"ITEMS\":[";
                OrderStateDto os;
                for (int i = 0; i < cacheOrderStateList.size(); i++) {
                    os = cacheOrderStateList.get(i);
                    if (k > 0) json += ",";
                    k++;
                    json += "{\"MobileKey\":\"" + Integer.toString(os.mobileKey) + "\",";
                    json += "\"OrderState\":\"" + Integer.toString(os.orderState) + "\",";
                    json += "\"uniKey\":\"" + Integer.toString(os.orderKey) + "\",";
                    json += "\"Command\":\"" + os.command + "\",";
                    json += "\"Date\":\"" + os.Date + "\",";
                    json += "\"KmBeginHourPay\":\"" + os.kmBeginHourPay + "\",";
                    json += "\"KmEndHourPay\":\"" + os.kmEndHourPay + "\",";
                    json += "\"OET\":\"" + os.orderExitType + "\",";
                    json += "\"PricePointsStr\":\"" + os.pricePoints + "\",";
                    json += "\"PRICE\":\"" + os.price + "\",";
                    json += "\"PRICEFULL\":\"" + os.priceFull + "\"";
                    json += "}";
                }
            }
            json += "]}";

            // k stays 0 when the queue emptied between the size check and the loop; nothing is
            // written then.
            if (k == 0) return;
            try {
                String path = Environment.getExternalStorageDirectory().getPath() + "/o-taxi/";
                File sdPath = new File(path);
                if (!sdPath.exists()) {
                    // Creates the folder on first use; failing to create it, or finding it
                    // unwritable, returns silently.
                    if (!sdPath.mkdirs()) {
                        return;
                    }
                }
                if (!sdPath.canWrite()) {
                    return;
                }
                File sdFile = new File(sdPath, FileName);
                FileWriter fileWriter = new FileWriter(sdFile);
                BufferedWriter bufferedWriter = new BufferedWriter(
                        fileWriter);
                bufferedWriter.write(json);
                bufferedWriter.flush();
                bufferedWriter.close();
            } catch (IOException e) {
                LogUtils.log("Write file error " + FileName);
            }
        }
    }

    /**
     * Worker thread that writes only unsynced segments, using the keys GPXLoadUnSync reads; dates
     * are on the local clock.
     */
    public class AsyncTaskGPXSaveUnSync extends Thread {
        public String FileName = "";

        public void run() {
            if (gpxCalcList == null) return;
            if (gpxCalcList.size() == 0) return;
            if (!isExternalStoragePresent()) {
                return;
            }
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy H:mm:ss");
            String json = "";
            int k = 0;
            synchronized (gpxCalcList) {
                json = "{\"ITEMS\":[";
                GpxCalc gpxc;
                for (int i = 0; i < gpxCalcList.size(); i++) {
                    gpxc = gpxCalcList.get(i);
                    if (!gpxc.isSync) {
                        if (k > 0) json += ",";
                        k++;
                        json += "{\"CE\":\"" + TypeUtils.floatToStr(gpxc.countElement) + "\",";
                        json += "\"OK\":\"" + Integer.toString(gpxc.orderKey) + "\",";
                        json += "\"MK\":\"" + Integer.toString(gpxc.mobileKey) + "\",";
                        json += "\"ZK\":\"" + Integer.toString(gpxc.zoneKey) + "\",";
                        json += "\"CT\":\"" + Integer.toString(gpxc.gpxCalcType.getValue()) + "\",";
                        json += "\"TP\":\"" + Integer.toString(gpxc.trackPoints) + "\",";
                        json += "\"PR\":\"" + TypeUtils.floatToStr(gpxc.price) + "\",";
                        json += "\"SUM\":\"" + TypeUtils.floatToStr(gpxc.totalSum) + "\",";
                        json += "\"DB\":\"" + formatter.format(gpxc.dateBegin) + "\",";
                        json += "\"PR2\":\"" + TypeUtils.floatToStr(gpxc.price2) + "\",";
                        json += "\"SUM2\":\"" + TypeUtils.floatToStr(gpxc.totalSum2) + "\",";
                        json += "\"CE2\":\"" + TypeUtils.floatToStr(gpxc.countElement2) + "\",";
                        json += "\"AF\":\"" + TypeUtils.floatToStr(gpxc.summaAddFixed) + "\",";
                        json += "\"MI\":\"" + TypeUtils.floatToStr(gpxc.mileage) + "\",";
                        // An open segment is saved with the current time as its end, so after a
                        // reload it has a non-zero end.
                        json += "\"DE\":\"" + (gpxc.dateEnd == 0 ? formatter.format(System.currentTimeMillis()) : formatter.format(gpxc.dateEnd)) + "\"";
                        json += "}";
                    }
                }
            }
            json += "]}";

            // Nothing is written when every segment is synced, which leaves any older file in
            // place.
            if (k == 0) return;
            try {
                String path = Environment.getExternalStorageDirectory().getPath() + "/o-taxi/";
                File sdPath = new File(path);
                if (!sdPath.exists()) {
                    if (!sdPath.mkdirs()) {
                        return;
                    }
                }
                if (!sdPath.canWrite()) {
                    return;
                }
                File sdFile = new File(sdPath, FileName);
                FileWriter fileWriter = new FileWriter(sdFile);
                BufferedWriter bufferedWriter = new BufferedWriter(
                        fileWriter);
                bufferedWriter.write(json);
                bufferedWriter.flush();
                bufferedWriter.close();
            } catch (IOException e) {
                LogUtils.log("Write file error " + FileName);
            }
        }
    }

}
