package com.zensarel.cognito;

/**
 * One row of a user attribute or device list: a label, its data and a message, each with its
 * colour, plus the name of the drawable shown beside the data.
 */
public class ItemToDisplay {

    private String label;
    private String data;
    private String message;
    private int labelColor;
    private int dataColor;
    private int messageColor;
    private int dataBackground;
    private String dataDrawable;

    public ItemToDisplay(String label, String data, String message, int labelColor, int dataColor,
                         int messageColor, int dataBackground, String dataDrawable) {
        this.label = label;
        this.data = data;
        this.message = message;
        this.labelColor = labelColor;
        this.dataColor = dataColor;
        this.messageColor = messageColor;
        this.dataBackground = dataBackground;
        this.dataDrawable = dataDrawable;
    }

    public void setDataDrawable(String dataDrawable) {
        this.dataDrawable = dataDrawable;
    }

    public void setMessageText(String message) {
        this.message = message;
    }

    public void setMessageColor(int messageColor) {
        this.messageColor = messageColor;
    }
}
