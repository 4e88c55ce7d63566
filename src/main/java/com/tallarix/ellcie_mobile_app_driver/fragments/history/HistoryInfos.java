/*
 * Plain holder for one history entry: a type label, an infos string and a date. getFakeList
 * returns a mutable ArrayList of six identical sample entries, each stamped with the current time
 * when its own Calendar.getInstance call runs, so the times can differ slightly; because the list
 * is mutable, swiped entries can be removed from it.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.history;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HistoryInfos {
    public String type, infos;
    public Date date;

    public HistoryInfos(String type, String infos, Date date) {
        this.type = type;
        this.infos = infos;
        this.date = date;
    }

    public static List<HistoryInfos> getFakeList() {
        List<HistoryInfos> datas = new ArrayList<>();
        datas.add(new HistoryInfos("Alerte batterie - Push App", "TECHNIQUE", Calendar.getInstance().getTime()));
        datas.add(new HistoryInfos("Alerte batterie - Push App", "TECHNIQUE", Calendar.getInstance().getTime()));
        datas.add(new HistoryInfos("Alerte batterie - Push App", "TECHNIQUE", Calendar.getInstance().getTime()));
        datas.add(new HistoryInfos("Alerte batterie - Push App", "TECHNIQUE", Calendar.getInstance().getTime()));
        datas.add(new HistoryInfos("Alerte batterie - Push App", "TECHNIQUE", Calendar.getInstance().getTime()));
        datas.add(new HistoryInfos("Alerte batterie - Push App", "TECHNIQUE", Calendar.getInstance().getTime()));
        return datas;
    }
}
