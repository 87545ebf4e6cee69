/*
 * Calls PlanOrderHelper's static quantity and work-calendar methods directly, against data loaded
 * once from planorder-data.json. ORG has a calendar, 100102 has none, and the two
 * material-attribute strings choose different day-counting rules.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

class PlanOrderHelperTest {
    private static final long ORG = 100101L;
    private static final String FABRICATED = "10030";
    private static final String PURCHASED = "10040";

    /**
     * Loaded once for the whole class. No test opens forms, and each one reads the same data.
     */
    @BeforeAll
    static void load() {
        Host.start().run("load src/test/resources/planorder-data.json");
    }

    private static Date day(String s) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(s);
    }

    @Test
    void standardQuantityIsVariableOrFixed() {
        BigDecimal one = BigDecimal.ONE;
        // With the same inputs, type A gives 7.50 and type B gives 0.75. A zero last argument
        // makes type A yield 0.00. The scale is 2.
        assertEquals(new BigDecimal("7.50"), PlanOrderHelper.calculateStandQty(2, "A", one, BigDecimal.TEN, new BigDecimal(3), new BigDecimal(4)));
        assertEquals(new BigDecimal("0.75"), PlanOrderHelper.calculateStandQty(2, "B", one, BigDecimal.TEN, new BigDecimal(3), new BigDecimal(4)));
        assertEquals(new BigDecimal("0.00"), PlanOrderHelper.calculateStandQty(2, "A", one, BigDecimal.TEN, one, BigDecimal.ZERO));
    }

    @Test
    void requiredQuantityAddsScrapByTheWastageFormula() {
        BigDecimal rate = new BigDecimal("0.2");
        // From 10, rate 0.2 and 2, type B gives 14.00 and type A gives 14.50. The two types
        // therefore apply the wastage formula differently.
        assertEquals(new BigDecimal("14.00"), PlanOrderHelper.calculateDemadQty("B", 2, true, BigDecimal.TEN, rate, new BigDecimal(2)));
        assertEquals(new BigDecimal("14.50"), PlanOrderHelper.calculateDemadQty("A", 2, true, BigDecimal.TEN, rate, new BigDecimal(2)));
    }

    @Test
    void workDaysSkipWeekendsAndHolidaysAndStopAtTheCalendarsEnd() throws ParseException {
        // For FABRICATED, one workday after Friday 2026-12-11 is Monday 12-14, skipping the
        // weekend. From 12-24 the result is 12-26, skipping 12-25.
        assertEquals(day("2026-12-14"), PlanOrderHelper.getToWorkDateToDate(1, day("2026-12-11"), ORG, FABRICATED));
        assertEquals(day("2026-12-26"), PlanOrderHelper.getToWorkDateToDate(1, day("2026-12-24"), ORG, FABRICATED));
        // For PURCHASED, one day after 12-11 is Saturday 12-12, so weekends are not skipped.
        assertEquals(day("2026-12-12"), PlanOrderHelper.getToWorkDateToDate(1, day("2026-12-11"), ORG, PURCHASED));
        // Sunday 2026-12-13 moves to the next workday, Monday 12-14.
        assertEquals(day("2026-12-14"), PlanOrderHelper.getRecentWorkDate(day("2026-12-13"), ORG));
        // Three workdays from 2030-12-30 run past the calendar's last date, 2030-12-31, so the
        // result is null.
        assertNull(PlanOrderHelper.getToWorkDateToDate(3, day("2030-12-30"), ORG, FABRICATED));
        assertEquals(day("2030-12-31"), PlanOrderHelper.getLastDateToDate(ORG));
        // For a date beyond the calendar, getReqDate returns the given date unchanged.
        assertEquals(day("2031-01-02"), PlanOrderHelper.getReqDate(day("2031-01-02"), 2, ORG, FABRICATED));
        assertTrue(PlanOrderHelper.getCalendarIds(100102L).isEmpty());
    }
}
