/*
 * Holds the filter groups shown in the history page's filter list. getFilterItems builds a fresh
 * list with a single group titled "Filtre" holding four FilterItem entries in fixed order; the
 * title is kept both in the library group and in the public title field that the title row reads.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.history;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.ArrayList;
import java.util.List;

public class FilterGroup extends ExpandableGroup<FilterItem> {
    public String title;

    public FilterGroup(String title, List<FilterItem> items) {
        super(title, items);
        this.title = title;
    }

    public static List<FilterGroup> getFilterItems() {
        List<FilterItem> infos = new ArrayList<FilterItem>();
        infos.add(new FilterItem("Tout l'historique"));
        infos.add(new FilterItem("Historique trajets"));
        infos.add(new FilterItem("Historique lunettes"));
        infos.add(new FilterItem("Historique technique"));

        List<FilterGroup> titles = new ArrayList<FilterGroup>();
        titles.add(new FilterGroup("Filtre", infos));
        return titles;
    }
}
