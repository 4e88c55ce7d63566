package com.tallarix.ellcie_mobile_app_driver.model;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

/**
 * A titled group of history entries, one group of the expandable history list.
 */
public class History extends ExpandableGroup<HistoryItem> {

    public History(String title, List<HistoryItem> items) {
        super(title, items);
    }
}
