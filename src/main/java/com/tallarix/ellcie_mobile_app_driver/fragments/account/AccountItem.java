/*
 * Holds one account row: its field, label, current text, input type and editable flag; the adapter
 * overwrites data while the user edits.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.account;

public class AccountItem {
    public MyAccountEditionPage.Field mTypeField;
    public String title;
    public String data;
    public int inputType;
    public boolean editable = true;

    public AccountItem(MyAccountEditionPage.Field typeField, String title, String data, int inputType, boolean editable) {
        this.mTypeField = typeField;
        this.title = title;
        this.data = data;
        this.inputType = inputType;
        this.editable = editable;
    }

    /**
     * This shorter form always makes the row editable.
     */
    public AccountItem(MyAccountEditionPage.Field typeField, String title, String data, int inputType) {
        this(typeField, title, data, inputType, true);
    }

}
