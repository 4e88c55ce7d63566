/*
 * Pairs an instruction's HTML text with a drawable resource id; the adapter shows each pair as one
 * row.
 */
package com.tallarix.ellcie_mobile_app_driver.model.opticianTest;

public class InstructionOpticianTest {

    private String mText;
    private int mImage;

    public InstructionOpticianTest(String text, int image) {
        mText = text;
        mImage = image;
    }

    public int getImageId() {
        return mImage;
    }

    public String getText() {
        return mText;
    }
}
