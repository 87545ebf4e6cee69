/*
 * Drives the plan calendar list page mrp_plancalendar through a scripted Host session and checks
 * the org tree filter, year browsing, date marking, the prompts on submit and default, and the
 * Excel template and export. Each test starts a new Host, loads calendar-inventory-data.json and
 * opens the list, and keeps that first transcript in opened. Later commands go to host.run as
 * newline-separated scripts in the same session, and the returned transcript is searched for
 * expected lines. Stored values are read back through calendar, and downloaded workbooks are
 * opened through sheet.
 */
package kd.mpscmm.msplan.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Session;

class PlanCalendarerListTest {
    private Host host;
    /**
     * Transcript of opening the list in start, so a test can check the initial tree and row count
     * without sending the command again.
     */
    private String opened;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run("load src/test/resources/calendar-inventory-data.json");
        opened = host.run("list mrp_plancalendar app=mrp");
    }

    /**
     * Looks up the calendar by its number with queryOne and returns one field as text; tests join
     * several such results, e.g. status "C" plus isfault "1" gives "C1".
     */
    private String calendar(String number, String field) {
        return QueryServiceHelper.queryOne("mrp_plancalendar", field, new QFilter[]{new QFilter("number", "=", number)}).getString(field);
    }

    private static Sheet sheet(String out) throws IOException {
        // Takes the path that follows the last "[download] " marker (11 characters) up to the end
        // of that line, so the most recent download in a transcript wins; e.g. "[download]
        // /tmp/t.xlsx\n" gives /tmp/t.xlsx.
        String path = out.substring(out.lastIndexOf("[download] ") + 11).split("\n")[0];
        try (InputStream in = new FileInputStream(path); XSSFWorkbook book = new XSSFWorkbook(in)) {
            return book.getSheetAt(0);
        }
    }

    @Test
    void theListShowsThePlanViewOrgsCalendarsInATreeAndFiltersByNode() {
        // Both orgs sit under the root node in the tree, the opened list holds 3 rows, and CAL-X
        // must not appear in it.
        assertTrue(opened.contains("orgtree: root:全部 [100101:生产组织1] 100102:库存组织1") && opened.contains("(3 rows)"), opened);
        assertFalse(opened.contains("CAL-X"), opened);
        // Clicking node 100102 narrows the list to its single calendar CAL-3, and clicking root
        // again brings back all 3 rows; endsWith checks the last rows output.
        String out = host.run("treeclick orgtree 100102\nrows\ntreeclick orgtree root\nrows");
        assertTrue(out.contains("CAL-3 name=库存日历 createorg.number=ORG-I1 status=C enable=0 isfault=0 expiringyearfrom=2026 expiringyearto=2026\n  (1 rows)"), out);
        assertTrue(out.endsWith("(3 rows)\n"), out);
    }

    @Test
    void newNeedsAnOrgChosenInTheTree() {
        // The first new is cancelled because no tree node is chosen; after node 100101 is clicked,
        // the same operation opens the edit page.
        String out = host.run("op new\ntreeclick orgtree 100101\nop new");
        assertTrue(out.contains("[tip] 请选中左侧树形节点\n  operation new cancelled") && out.contains("opened mrp_plancalendar (BaseView"), out);
    }

    @Test
    void selectingOneCalendarShowsItsFirstYearAndTheYearsCanBeBrowsedWithinItsRange() {
        // Selecting one row shows its first year 2026, nextyear moves to 2027, the next nextyear
        // is refused with a tip because 2028 has no calendar, so the view stays on 2027; selecting
        // two rows hides the panel flexpanelap1.
        String out = host.run("select 0\nclick nextyear\nclick nextyear\nclick preyear\nselect 0 1");
        assertTrue(out.contains("workcalendarap 2026: 2026-01-01=3 2026-01-03=4\n  yearshow: 2026"), out);
        assertTrue(out.contains("workcalendarap 2027:\n  yearshow: 2027\n> click nextyear\n  [tip] 未设置2028年的工作日历。"), out);
        assertFalse(Session.current().isVisible("flexpanelap1"));
        // After the selected calendar is deleted, the panel flexpanelap11 is hidden as well.
        out = host.run("select 1\nop delete");
        assertFalse(Session.current().isVisible("flexpanelap11"));
    }

    @Test
    void datesAreMarkedOnlyOnADraftCalendarAndNotAsHalfWorkdays() {
        // Marks two dates as type 4 on draft calendar 0, tries type 2 (refused as a half workday),
        // then tries calendar 1, which is refused because it is not a draft; reselecting calendar
        // 0 shows 2026-01-10 added to its existing marks.
        String out = host.run("select 0\ncalendar workcalendarap 4 2026-01-10 2026-01-03\ncalendar workcalendarap 2 2026-01-11\nselect 1\n"
                + "calendar workcalendarap 4 2026-01-10\nselect 0");
        assertTrue(out.contains("[success] 标注成功。") && out.contains("[tip] 不能标注半工作日。") && out.contains("[tip] 只能标注暂存的日历。"), out);
        assertTrue(out.endsWith("workcalendarap 2026: 2026-01-01=3 2026-01-03=4 2026-01-10=4\n  yearshow: 2026\n"), out);
    }

    @Test
    void submittingOrSettingADefaultCalendarAsksBeforeReplacingTheOrgsDefault() {
        // CAL-1's org already has an audited, enabled default calendar, so submit asks first;
        // answering no leaves the status at A.
        String out = host.run("select 0\nop submit1\nconfirm no");
        assertTrue(out.contains("[confirm YesNo] 创建组织：[生产组织1]存在已审核可用的默认日历，是否提交并替换原有默认日历？"), out);
        assertEquals("A", calendar("CAL-1", "status"));
        // Answering yes submits CAL-1 (status C) and makes it the default (isfault 1), while CAL-2
        // loses that flag (isfault 0).
        host.run("select 0\nop submit1\nconfirm yes");
        assertEquals("C1", calendar("CAL-1", "status") + calendar("CAL-1", "isfault"));
        assertEquals("0", calendar("CAL-2", "isfault"));
        // CAL-3 is disabled, so default is refused until enable1; setting CAL-2 as default then
        // asks again because its org already has one, and answering yes leaves isfault 0, 1, 1 for
        // CAL-1, CAL-2 and CAL-3.
        out = host.run("select 2\nop default\nop enable1\nselect 2\nop default\nselect 1\nop default\nconfirm yes");
        assertTrue(out.contains("已禁用，不允许设置默认日历") && out.contains("[success] 启用成功。"), out);
        assertTrue(out.contains("[confirm YesNo] 创建组织：[生产组织1]已设置默认日历，是否需要设置新的默认日历？"), out);
        assertEquals("011", calendar("CAL-1", "isfault") + calendar("CAL-2", "isfault") + calendar("CAL-3", "isfault"));
    }

    @Test
    void theImportTemplateAndTheExportShareTheTemplateLayout() throws IOException {
        // Row 0 of the template holds the caption and form number, and row 2 holds the field keys,
        // with createorg.number in column 2.
        Sheet template = sheet(host.run("op importdownload"));
        assertEquals("计划日历 # mrp_plancalendar", template.getRow(0).getCell(0).getStringCellValue());
        assertEquals("createorg.number", template.getRow(2).getCell(2).getStringCellValue());
        // With one selected row, the export's last row index is 4, so the data sits below the
        // template's header rows; the seven cells joined with "|" include a cell with two lines
        // separated by \r\n.
        Sheet export = sheet(host.run("select 0\nop exportlist"));
        assertEquals(4, export.getLastRowNum());
        assertEquals("CAL-1|生产日历|ORG-P1|生产组织1|休息日=周日,周六\r\n节假日=2026-01-01|2026-01-01|2026-01-03",
                String.join("|", java.util.stream.IntStream.range(0, 7).mapToObj(i -> export.getRow(4).getCell(i).getStringCellValue()).toArray(String[]::new)));
    }
}
