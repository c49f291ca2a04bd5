/*
 * Holds the order list for one account and rebuilds it from server replies in which each order
 * field arrives as its own semicolon-separated string, with entry i of every string belonging to
 * order i. parceFromString builds the new orders in a temporary list, swaps them into orderList
 * and returns how many of their keys were not in the previous list. addFreeOrder appends one order
 * unless its key is already present, and deleteOrder removes one by key. Lookups and counts scan
 * orderList in place. Only the swap in parceFromString and the removal in deleteOrder hold a lock
 * on orderList; the other methods read or add without one.
 */
package eldeno.noorex.entities;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.models.Order;
import eldeno.noorex.utils.TypeUtils;

public class SimpleOrdersList {
    /**
     * Copied onto each Order that addFreeOrder or parceFromString creates.
     */
    private int account = -1;
    /**
     * The methods here never reassign this list; they clear and refill it, so holders of the
     * reference see each refresh. Its object is also the lock taken by parceFromString and
     * deleteOrder.
     */
    public List<Order> orderList = null;

    // Конструктор
    public SimpleOrdersList(int accountky) {
        orderList = new ArrayList<Order>();

        account = accountky;
    }

    // Получить заказ по уникальному номеру
    public Order getOrderByKey(int uniKey) {
        Order ord = null;

        // Linear scan that returns the first order whose uniKey matches, or null when none does;
        // no lock is taken.
        for (int i = 0; i < orderList.size(); i++) {
            ord = orderList.get(i);
            if (ord.uniKey==uniKey){
                return ord;
            }
        }

        return null;
    }

    // Количество заказов без предварительных
    public int getOrderCountNoPredv(){
        int count = 0;

        Order ord;

        // Counts orders whose isPredv flag is false; for example, flags false, true, false give 2.
        for (int i = 0; i < orderList.size(); i++) {
            ord = orderList.get(i);
            if (!ord.isPredv){
                count++;
            }
        }

        return count;
    }

    // Добавить свободный заказ
    public void addFreeOrder(int _uniKey,
                             String _trace,
                             int _geo,
                             String _taxiName,
                             String _dateIn,
                             String rateN,
                             boolean predv,
                             int TNamecolor,
                             int cellColor,
                             double lat,
                             double lon,
                             int traceColor,
                             boolean isDiscount,
                             boolean isSpecial) {
        Order newOrder = null;
        Order ord = null;

        // A key already in the list makes the call a silent no-op, so the fields of the existing
        // order are not updated.
        for (int i = 0; i < orderList.size(); i++) {
            ord = orderList.get(i);
            if (ord.uniKey==_uniKey){
                return;
            }
        }

        // The new order is appended at the end and takes this list's account rather than a
        // parameter.
        newOrder = new Order();

        newOrder.account = account;
        newOrder.geo = _geo;
        newOrder.uniKey = _uniKey;
        newOrder.trace = _trace;
        newOrder.taxiName = _taxiName;
        newOrder.dateIn = _dateIn;
        newOrder.rateName = rateN;
        newOrder.isPredv = predv;
        newOrder.taxiNameColor = TNamecolor;
        newOrder.cellColor = cellColor;
        newOrder.lat = lat;
        newOrder.lon = lon;
        newOrder.colorFontTrace = traceColor;
        newOrder.isDiscount = isDiscount;
        newOrder.isSpecial = isSpecial;

        orderList.add(newOrder);
    }

    // Распасить заказы из сервера
    public Integer parceFromString(String uniKeys,
                                String traces,
                                String geos,
                                String taxiNames,
                                String dates,
                                String rateNames,
                                String predvs,
                                String TaxiNameColor,
                                String CellColor,
                                String Lat,
                                String Lon,
                                String ColorTraces,
                                String discounts,
                                String specials) {

        Order ord = null;

        // Working copies for the optional columns. Each loop below cuts its copy down while the
        // parameter keeps the full text for the null and length checks.
        String taxiNameColor = TaxiNameColor;
        String cellColor = CellColor;
        String lat = Lat;
        String lon = Lon;
        String colorFontTrace = ColorTraces;
        String disc = discounts;
        String spec = specials;

        // Orders are built here first so orderList stays untouched until the swap at the end,
        // except on the early returns below, which clear it.
        List<Order> tempOrderList = new ArrayList<Order>( );

        int idx_mainList = 0;

        // Trace
        int idx1 = traces.indexOf(";");

        String ttr = traces;

        // The traces column alone decides how many orders exist: one per ';'-terminated segment,
        // and any text after the last ';' is dropped. For example, "a;b;" yields two orders with
        // traces "a" and "b", while "a;b" yields only one.
        while (idx1!=-1){
            ord = new Order();
            ord.trace = ttr.substring(0, idx1);
            ord.account = account;

            tempOrderList.add(ord);

            ttr = ttr.substring(idx1 + 1);
            idx1 = ttr.indexOf(";");

        }

        // UK
        idx1 = uniKeys.indexOf(";");
        // Keys, geos, taxi names and dates are length-checked against the traces. If a column has
        // more entries than there are orders, orderList is emptied and 0 is returned. A column
        // with fewer entries leaves that field of the later orders as the new Order objects had
        // it.
        idx_mainList = 0;

        String tUk = uniKeys;

        while (idx1!=-1){
            if (tempOrderList.size() <= idx_mainList) {
                orderList.clear();
                return 0;
            }
            ord = tempOrderList.get(idx_mainList);
            // This key is what later lookups, deletions and the new-order count match on.
            ord.uniKey = TypeUtils.strToInt( tUk.substring(0, idx1) );

            tUk = tUk.substring(idx1 + 1);
            idx1 = tUk.indexOf(";");
            idx_mainList++;
        }

        // GEO
        idx1 = geos.indexOf(";");
        idx_mainList = 0;

        String tgeo = geos;

        while (idx1!=-1){
            if (tempOrderList.size() <= idx_mainList) {
                orderList.clear();
                return 0;
            }
            ord = tempOrderList.get(idx_mainList);
            ord.geo = TypeUtils.strToInt( tgeo.substring(0, idx1) );

            tgeo = tgeo.substring(idx1 + 1);
            idx1 = tgeo.indexOf(";");
            idx_mainList++;
        }

        // TaxiName
        idx1 = taxiNames.indexOf(";");
        idx_mainList = 0;

        String tTaxiName = taxiNames;

        while (idx1!=-1){
            if (tempOrderList.size() <= idx_mainList) {
                orderList.clear();
                return 0;
            }
            ord = tempOrderList.get(idx_mainList);
            ord.taxiName = tTaxiName.substring(0, idx1);

            tTaxiName = tTaxiName.substring(idx1 + 1);
            idx1 = tTaxiName.indexOf(";");
            idx_mainList++;
        }

        // Date
        idx1 = dates.indexOf(";");
        idx_mainList = 0;

        String tDates = dates;

        while (idx1!=-1){
            if (tempOrderList.size() <= idx_mainList) {
                orderList.clear();
                return 0;
            }
            ord = tempOrderList.get(idx_mainList);
            ord.dateIn = tDates.substring(0, idx1);

            tDates = tDates.substring(idx1 + 1);
            idx1 = tDates.indexOf(";");
            idx_mainList++;
        }

        // RateNames
        if (rateNames.length()>0) {
            // An empty rate column is skipped; otherwise the same rule applies, clearing the list
            // and returning 0 on extra entries.
            idx1 = rateNames.indexOf(";");
            idx_mainList = 0;

            String tRateName = rateNames;

            while (idx1 != -1) {
                if (tempOrderList.size() <= idx_mainList) {
                    orderList.clear();
                    return 0;
                }
                ord = tempOrderList.get(idx_mainList);
                ord.rateName = tRateName.substring(0, idx1);

                tRateName = tRateName.substring(idx1 + 1);
                idx1 = tRateName.indexOf(";");
                idx_mainList++;
            }
        }

        // PREDV
        if (predvs.length()>0) {
            idx1 = predvs.indexOf(";");
            idx_mainList = 0;

            String tpredv = predvs;

            // From here on, entries beyond the order count are ignored instead of aborting the
            // parse, because the loop also stops at the end of tempOrderList.
            while ((idx1 != -1) && (tempOrderList.size() > idx_mainList)) {
                ord = tempOrderList.get(idx_mainList);
                ord.isPredv = TypeUtils.strToBool(tpredv.substring(0, idx1));

                tpredv = tpredv.substring(idx1 + 1);
                idx1 = tpredv.indexOf(";");
                idx_mainList++;
            }
        }

        // Discounts
        if ((discounts!=null) && (disc.length()>0)) {
            // Optional columns may be null or empty, in which case the field stays as the new
            // Order set it.
            idx1 = disc.indexOf(";");
            idx_mainList = 0;

            while ((idx1 != -1) && (tempOrderList.size() > idx_mainList)) {
                ord = tempOrderList.get(idx_mainList);
                ord.isDiscount = TypeUtils.strToBool(disc.substring(0, idx1));

                disc = disc.substring(idx1 + 1);
                idx1 = disc.indexOf(";");
                idx_mainList++;
            }
        }

        // TaxiNameColor
        if ((TaxiNameColor!=null) && (taxiNameColor.length()>0)) {
            // The first ';' is found in the parameter and the later ones in the local copy; both
            // start with the same text, so the positions agree.
            idx1 = TaxiNameColor.indexOf(";");
            idx_mainList = 0;

            while ((idx1 != -1) && (tempOrderList.size() > idx_mainList)) {
                ord = tempOrderList.get(idx_mainList);
                ord.taxiNameColor = TypeUtils.strToInt(taxiNameColor.substring(0, idx1));

                taxiNameColor = taxiNameColor.substring(idx1 + 1);
                idx1 = taxiNameColor.indexOf(";");
                idx_mainList++;
            }
        }

        // CellColor
        if ((CellColor!=null) && (cellColor.length()>0)) {
            idx1 = CellColor.indexOf(";");
            idx_mainList = 0;

            while ((idx1 != -1) && (tempOrderList.size() > idx_mainList)) {
                ord = tempOrderList.get(idx_mainList);
                ord.cellColor = TypeUtils.strToInt(cellColor.substring(0, idx1));

                cellColor = cellColor.substring(idx1 + 1);
                idx1 = cellColor.indexOf(";");
                idx_mainList++;
            }
        }

        // ColorTraces
        if ((ColorTraces!=null) && (colorFontTrace.length()>0)) {
            idx1 = ColorTraces.indexOf(";");
            idx_mainList = 0;

            while ((idx1 != -1) && (tempOrderList.size() > idx_mainList)) {
                ord = tempOrderList.get(idx_mainList);
                ord.colorFontTrace = TypeUtils.strToInt(colorFontTrace.substring(0, idx1));

                colorFontTrace = colorFontTrace.substring(idx1 + 1);
                idx1 = colorFontTrace.indexOf(";");
                idx_mainList++;
            }
        }

        // Lat
        if ((Lat!=null) && (lat.length()>0)) {
            idx1 = Lat.indexOf(";");
            idx_mainList = 0;

            while ((idx1 != -1) && (tempOrderList.size() > idx_mainList)) {
                ord = tempOrderList.get(idx_mainList);
                // strToFloat's result is stored in the double lat and lon fields.
                ord.lat = TypeUtils.strToFloat(lat.substring(0, idx1));

                lat = lat.substring(idx1 + 1);
                idx1 = lat.indexOf(";");
                idx_mainList++;
            }
        }

        // Lon
        if ((Lon!=null) && (lon.length()>0)) {
            idx1 = Lon.indexOf(";");
            idx_mainList = 0;

            while ((idx1 != -1) && (tempOrderList.size() > idx_mainList)) {
                ord = tempOrderList.get(idx_mainList);
                ord.lon = TypeUtils.strToFloat(lon.substring(0, idx1));

                lon = lon.substring(idx1 + 1);
                idx1 = lon.indexOf(";");
                idx_mainList++;
            }
        }

        // Specials
        if ((specials!=null) && (spec.length()>0)) {
            idx1 = specials.indexOf(";");
            idx_mainList = 0;

            while ((idx1 != -1) && (tempOrderList.size() > idx_mainList)) {
                ord = tempOrderList.get(idx_mainList);
                ord.isSpecial = TypeUtils.strToBool(spec.substring(0, idx1));

                spec = spec.substring(idx1 + 1);
                idx1 = spec.indexOf(";");
                idx_mainList++;
            }
        }

        // The keys of the old and new lists are compared to count the orders the server added
        // since the last parse.
        List<Integer> oldOrdersKeys = new ArrayList<Integer>();
        for (Order o_old : orderList) {
            oldOrdersKeys.add(o_old.uniKey);
        }

        List<Integer> newOrdersKeys = new ArrayList<Integer>();
        for (Order o_new : tempOrderList) {
            newOrdersKeys.add(o_new.uniKey);
        }

        newOrdersKeys.removeAll(oldOrdersKeys); //Оставляем в newOrdersKeys уникальные

        // removeAll drops every occurrence of an old key, so the count is the number of new-list
        // entries whose key was not present before. For example, old keys [5, 7] and new keys [7,
        // 9, 11] give 2; a new key that appears twice counts twice.
        Integer newOrdersCount = newOrdersKeys.size();

        // Clear and refill happen in one block holding the list's lock, the same lock deleteOrder
        // takes, so a deletion cannot run between them.
        synchronized (orderList) {
            orderList.clear();
            orderList.addAll(tempOrderList);
        }

        return newOrdersCount;
    }

    // Удалить заказ
    public boolean deleteOrder(int key) {
        Order ord = null;

        // Removes only the first order with the matching key and returns true; false means no
        // order had that key.
        synchronized (orderList) {
            for (int i = 0; i < orderList.size(); i++) {
                ord = orderList.get(i);
                if (ord.uniKey == key) {
                    orderList.remove(i);
                    return true;
                }
            }
        }

        return false;
    }
}
