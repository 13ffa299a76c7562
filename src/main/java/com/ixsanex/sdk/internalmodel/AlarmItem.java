/*
 * Describes one alarm (hour, minute, label, on/off state and repeat days) and can turn itself into
 * a JSON object.
 */
package com.ixsanex.sdk.internalmodel;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmItem {
    private int alarmHour;
    private int alarmMinute;
    private String alarmLabel;
    private ALARM_STATE alarmState;
    /**
     * Holds the same list reference passed to the constructor or setter, so later changes to that
     * list show through here.
     */
    private List<ALARM_STATE> repeatDays;

    public int getAlarmHour() {
        return alarmHour;
    }

    public void setAlarmHour(int alarmHour) {
        this.alarmHour = alarmHour;
    }

    public int getAlarmMinute() {
        return alarmMinute;
    }

    public void setAlarmMinute(int alarmMinute) {
        this.alarmMinute = alarmMinute;
    }

    public ALARM_STATE getAlarmState() {
        return alarmState;
    }

    public void setAlarmState(ALARM_STATE alarmState) {
        this.alarmState = alarmState;
    }

    public String getAlarmLabel() {
        return alarmLabel;
    }

    public void setAlarmLabel(String alarmLabel) {
        this.alarmLabel = alarmLabel;
    }

    public List<ALARM_STATE> getRepeatDays() {
        return repeatDays;
    }

    public void setRepeatDays(List<ALARM_STATE> repeatDays) {
        this.repeatDays = repeatDays;
    }

    /**
     * Writes hour, minutes, label and state, but leaves out repeatDays. The state is written as
     * the enum ordinal, so DISABLE gives 0 and ENABLE gives 1, and reordering the constants
     * changes the output. A null alarmState throws NullPointerException, which the catch does not
     * handle. A JSONException is printed, and the partly filled object is still returned.
     */
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("hour", this.getAlarmHour());
            jsonObject.put("minutes", this.getAlarmMinute());
            jsonObject.put("label", this.getAlarmLabel());
            jsonObject.put("state", this.getAlarmState().ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public AlarmItem(int alarmHour, int alarmMinute, String alarmLabel,
                     ALARM_STATE alarmState, List<ALARM_STATE> repeatDays) {
        this.repeatDays = repeatDays;
        this.alarmHour = alarmHour;
        this.alarmMinute = alarmMinute;
        this.alarmLabel = alarmLabel;
        this.alarmState = alarmState;
    }

    public enum ALARM_STATE {
        DISABLE,
        ENABLE
    }
}
