package com.lornelio.moviebox.data;

/**
 * One row of a settings list. A negative type is a section header. state 0 greys the row out;
 * switchState 2 is a checked switch, 1 an unchecked one and 0 no switch; displayType 0 shows the
 * value inline, other types beside an arrow. rowMode 1 shows the row's badge.
 */
public class SettingInfo {
    private final int type;
    private final String title;
    private final int state;
    private final String value;
    private final int displayType;
    private int switchState;
    private String url;
    private int iconRes;
    private int rowMode;
    // A colour resource id for the value text, 0 for the default colour
    private int textColor;

    public SettingInfo(int type, String title, int state, String value, int displayType, int switchState) {
        this.type = type;
        this.title = title;
        this.state = state;
        this.value = value;
        this.displayType = displayType;
        this.switchState = switchState;
    }

    public int getType() { return type; }

    public String getTitle() { return title; }

    public int getState() { return state; }

    public String getValue() { return value; }

    public int getDisplayType() { return displayType; }

    public int getSwitchState() { return switchState; }

    public void setSwitchState(int switchState) { this.switchState = switchState; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public void setIconRes(int iconRes) { this.iconRes = iconRes; }

    public int getRowMode() { return rowMode; }

    public void setRowMode(int rowMode) { this.rowMode = rowMode; }

    public int getTextColor() { return textColor; }
}
