// Stand-in for the Kingdee Cosmic platform class of this name: a year calendar showing marked dates (printed when its
// data is set); the user selects dates and a date type, then clicks it (the host's calendar command).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.standin.Session;

public class WorkCalendar extends Control {
    private int year;
    private List<Map<String, String>> workDataList = new ArrayList<>();
    private List<String> dateList = new ArrayList<>();
    private String dateType;

    public void setYear(int year) {
        this.year = year;
    }

    public int getYear() {
        return year;
    }

    public void setWorkDataList(List<Map<String, String>> workDataList) {
        this.workDataList = workDataList;
    }

    /** Shows the year with its marked dates ({workDate, dateType}). */
    public void setData() {
        StringBuilder sb = new StringBuilder("  " + key + " " + year + ":");
        for (Map<String, String> d : workDataList) {
            if (String.valueOf(d.get("workDate")).startsWith(year + "-")) {
                sb.append(' ').append(d.get("workDate")).append('=').append(d.get("dateType"));
            }
        }
        Session.print(sb.toString());
    }

    public List<String> getDateList() {
        return dateList;
    }

    public String getDateType() {
        return dateType;
    }

    /** The user's selection: the dates and the type to mark them with. */
    public void select(List<String> dates, String type) {
        this.dateList = dates;
        this.dateType = type;
    }

    public void setDateTypeCallBack(List<String> dates, String type) {
    }
}
