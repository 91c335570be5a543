/*
 * Serializable holder for one menu item: an ID, two titles and a count, all kept as Strings.
 */
package com.weltavel.pos.pax.e500;

import java.io.Serializable;

public class ItemMenuTrnParam implements Serializable {
    public String ID;
    public String TitleFarsi;
    public String TitleEnglish;
    public String Count;

    /**
     * Only ID needs this. because its parameter shares the field's exact name; the other
     * parameters differ by case.
     */
    public ItemMenuTrnParam(String ID, String titleFarsi, String titleEnglish, String count) {
        this.ID = ID;
        TitleFarsi = titleFarsi;
        TitleEnglish = titleEnglish;
        Count = count;
    }
}
