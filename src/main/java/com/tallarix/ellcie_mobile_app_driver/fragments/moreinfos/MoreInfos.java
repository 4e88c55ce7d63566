/*
 * A titled group of StatisticInfos rows for the expandable list. The title goes to ExpandableGroup
 * and is also kept public for the header binder.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.moreinfos;

import com.tallarix.ellcie_mobile_app_driver.fragments.statistics.StatisticInfos;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class MoreInfos extends ExpandableGroup<StatisticInfos>
{
    public String title;

    public MoreInfos(String title, List<StatisticInfos> items) {
        super(title, items);
        this.title = title;
    }
}
