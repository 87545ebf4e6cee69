/*
 * Carries the working days of a plan calendar: two maps that translate between a formatted date
 * and its working-day index in both directions, plus the calendar's start and end dates.
 */
package kd.mpscmm.common.entity.planorder;

import java.util.Date;
import java.util.Map;

/**
 * 默认计划日历的工作日：日期（yyyy-MM-dd HH:mm:ss）与工作日序号的双向对照，日历的起止日期
 */
public class WorkDayResult {

    /**
     * The key is the date text in yyyy-MM-dd HH:mm:ss form, so a lookup must format a date exactly
     * that way or it will miss.
     */
    private Map<String, Integer> dateIndexMap;

    /**
     * Holds the inverse of dateIndexMap and is meant to hold the same pairs; the setters do not
     * enforce this.
     */
    private Map<Integer, String> indexdateMap;

    private Date startDate;

    private Date endDate;

    public Map<String, Integer> getDateIndexMap() {
        return dateIndexMap;
    }

    public void setDateIndexMap(Map<String, Integer> dateIndexMap) {
        this.dateIndexMap = dateIndexMap;
    }

    public Map<Integer, String> getIndexdateMap() {
        return indexdateMap;
    }

    public void setIndexdateMap(Map<Integer, String> indexdateMap) {
        this.indexdateMap = indexdateMap;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
