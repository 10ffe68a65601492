package com.melvovio.app.utils;

/**
 * One choice of an options dialog.
 */
public class OptionItem {

    /**
     * id tells the choices apart; title is the text shown.
     */
    public final int id;
    public final String title;

    public OptionItem(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
