/*
 * Runs the plan calendar list page. A tree of the orgs the user may see filters the bill list, and
 * one selected calendar is shown in a work calendar control, where clicked dates are saved back as
 * date entries. Export passes rows through a thread-local list across three hooks and rewrites the
 * exported file in the layout built by createExcelTemp, which the template download also uses. The
 * submit1, enable1 and default operations check each selected row. When another audited, enabled
 * calendar with isfault set exists in the same create org, they ask first, and confirmCallBack
 * then replaces or skips that calendar.
 */
package kd.mpscmm.msplan.formplugin;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.WorkCalendar;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.common.enums.PlanCalendarWeekEnum;
import kd.mpscmm.msplan.mrp.business.helper.PlanViewOrgHelper;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * @description: 计划日历的列表插件
 **/
public class PlanCalendarerList extends AbstractListPlugin implements TreeNodeClickListener, ListRowClickListener,
        SelectRowsEventListener {

    private static final Log logger = LogFactory.getLog(PlanCalendarerList.class);
    /**
     * Entity key used for list filtering, permission checks, loading calendars and binding the
     * filter container.
     */
    private static final String ENTITY = "mrp_plancalendar";
    /**
     * Field keys written into template row 3. Their order must match attrNameList and the seven
     * values writeSheet builds for each calendar, because all three are placed column by column.
     */
    private static final List<String> attrList = new ArrayList<>();

    /**
     * Captions written into template row 4. addLineCell paints a caption red when it contains an
     * asterisk and black otherwise.
     */
    private static final List<String> attrNameList = new ArrayList<>();
    /**
     * Holds the calendars gathered by afterQueryOfExport until afterExportFile, on the same
     * thread, writes them. It is removed after writing, so a reused thread starts with no leftover
     * rows.
     */
    private static final ThreadLocal<List<DynamicObject>> threadLocalData = new ThreadLocal<>();

    static {
        // 计划日历覆写属性列名
        attrList.add("number");
        // writeSheet fills this column with the zh_CN value of the localized calendar name, which
        // matches the key.
        attrList.add("name.zh_CN");
        attrList.add("createorg.number");
        attrList.add("createorg.name");
        // The datetype column receives the merged weekly rest, holiday and extra rest-day text
        // from writeSheet, with parts separated by CRLF.
        attrList.add("datetype");
        // Start and end dates are the earliest and latest workdate among the calendar's date
        // entries, not header fields.
        attrList.add("startdate");
        attrList.add("enddate");
        //计划日历导入模板属性名称
        attrNameList.add(ResManager.loadKDString("*日历编码","PlanCalendarerList_42",
                "mmc-mrp-formplugin",new Object[0]));
        attrNameList.add(ResManager.loadKDString("*日历名称.简体中文","PlanCalendarerList_43",
                "mmc-mrp-formplugin",new Object[0]));
        attrNameList.add(ResManager.loadKDString("*创建组织.编码","PlanCalendarerList_44",
                "mmc-mrp-formplugin",new Object[0]));
        // This is the only caption without an asterisk, so it is the one that gets the black
        // style.
        attrNameList.add(ResManager.loadKDString("创建组织.名称","PlanCalendarerList_45",
                "mmc-mrp-formplugin",new Object[0]));
        attrNameList.add(ResManager.loadKDString("*休息日类型","PlanCalendarerList_46",
                "mmc-mrp-formplugin",new Object[0]));
        attrNameList.add(ResManager.loadKDString("*开始日期","PlanCalendarerList_47",
                "mmc-mrp-formplugin",new Object[0]));
        attrNameList.add(ResManager.loadKDString("*结束日期","PlanCalendarerList_48",
                "mmc-mrp-formplugin",new Object[0]));
    }

    /**
     * Adds a createorg filter to every list query, so only calendars of orgs returned by
     * setOrgFilter are listed. The super call runs first, so its filters are kept.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The event's QFilter list is changed in place; adding to it is how the extra condition
        // reaches the query.
        List<QFilter> qfliters = e.getQFilters();
        QFilter orgid =new QFilter("createorg","in",setOrgFilter());
        qfliters.add(orgid);
    }

    /**
     * Collects the org ids of unfrozen nodes in the plan org view. Unless the user holds the given
     * permission item on all orgs, only orgs the user holds it on are kept. The HashSet drops orgs
     * that occur in several structure rows, and an empty set leaves the "in" filter with no
     * values.
     */
    private Set<Object> setOrgFilter() {
        RequestContext requestContext = RequestContext.get();
        //获取所有有权限使用的组织
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(requestContext.getCurrUserId(), getView().getFormShowParameter().getAppId(),
                ENTITY, "47150e89000000ac");
        //过滤出有权限的组织
        QFilter filterTreetype = new QFilter("view", "=", PlanViewOrgHelper.PLAN_VIEW_ID);
        // A node counts as unfrozen when isfreeze is "0" or empty, so both conditions are OR-ed
        // into one filter.
        QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
        QFilter freezeFilter1 = new QFilter("isfreeze", "is null", null);
        freezeFilter = freezeFilter.or(freezeFilter1);
        // Only the org column is read here; the level ordering does not change the set that is
        // built.
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", "id, org.id org", new QFilter[]{filterTreetype, freezeFilter}, "level");
        Set<Object> set = new HashSet<>();
        for (DynamicObject obj : orgCol) {
            // With all-org permission every node's org passes; otherwise each org must appear in
            // the permitted org list.
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                if (hasPermOrgResult.getHasPermOrgs().contains(obj.get("org"))) {
                    set.add(obj.get("org"));
                }
            } else {
                set.add(obj.get("org"));
            }
        }
        return set;
    }

    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        // Restricts the export query to the fields writeSheet reads: code, name, create org, the
        // seven weekly rest flags, and the workdate and datetype of every date entry. The expiring
        // year and month fields are selected as well.
        String selectfield = "expiringyearfrom,expiringmonthfrom,expiringyearto,expiringmonthto,number,name,"
        +"issunrest,ismonrest,istuerest,iswedrest,isthurest,isfrirest,issatrest,createorg,dateentry.workdate,dateentry.datetype";
        e.setSelectFields(selectfield);
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        // This hook can run more than once per export, so rows are appended to the thread's list
        // rather than replacing it. The list is created on the first call.
        DynamicObject[] datas = e.getQueryValues();
        List<DynamicObject> list=threadLocalData.get();
        if(list == null) {
            list=new LinkedList<>();
            threadLocalData.set(list);
        }
        for(DynamicObject data:datas) {
            list.add(data);
        }
    }

    /**
     * Replaces the content of the file the platform produced with a new workbook: the template
     * header from createExcelTemp followed by one row per collected calendar. When there is no
     * file or no collected rows, the produced file is left as it is.
     */
    public void afterExportFile(ExportFileEvent e) {
        File file = e.getFile();
        List<DynamicObject> datas=threadLocalData.get();
        if(file != null && datas != null && !datas.isEmpty()){
            // The workbook and the output stream are both closed by try-with-resources, the stream
            // first.
            try ( SXSSFWorkbook newExcel = createExcelTemp()){
                try (FileOutputStream out=new FileOutputStream(file)){
                    writeSheet(newExcel,datas);
                    // The list is cleared as soon as the rows are in the sheet. The finally block
                    // clears it again, so the list is dropped even when building or writing fails.
                    threadLocalData.remove();
                    newExcel.write(out);
                }
            }catch(Exception ex){
                // Any failure, including I/O, surfaces as a KDBizException whose error code
                // message carries the full stack trace text.
                throw new KDBizException(ex,new ErrorCode("PlanCalendarerList",ExceptionUtils.getExceptionStackTraceMessage(ex)));
            }finally{
                threadLocalData.remove();
            }
        }
    }

    /**
     * Works in two passes. First each calendar becomes seven strings in attrList order, then each
     * list is written as a new row after the last row of sheet 0. With the four header rows from
     * createExcelTemp, the first calendar lands at row index 4.
     */
    public void writeSheet(SXSSFWorkbook newExcel,List<DynamicObject> datas) {
        List<List<String>> overrideList=new ArrayList<>(datas.size());
        SXSSFSheet sheetAt=newExcel.getSheetAt(0);
        // 将导出的字段整理好
        for(DynamicObject data:datas) {
            //存放单个字段
            List<String> overridedata=new ArrayList<>(7);
            // From here on the column order follows attrList exactly: number, name, org number,
            // org name, rest text, start date, end date.
            String number=data.getString("number");
            overridedata.add(number);

            String name=data.getLocaleString("name").getLocaleValue_zh_CN();
            overridedata.add(name);

            // The create org reference supplies both the org number and the org's zh_CN name.
            DynamicObject createorg=data.getDynamicObject("createorg");
            String orgnumber=createorg.getString("number");
            overridedata.add(orgnumber);

            // Maps each weekday, as the integer parsed from the enum's name, to this calendar's
            // weekly rest flag. The entry loop below looks it up with Calendar.DAY_OF_WEEK.
            Map<Integer,Boolean> weekFreeday= Maps.newHashMapWithExpectedSize(7);
            String orgname=createorg.getLocaleString("name").getLocaleValue_zh_CN();
            overridedata.add(orgname);

            // Starts as the localized prefix. getDattype appends the enum value of each flagged
            // weekday in Sunday-to-Saturday order, comma separated. With only Sunday and Saturday
            // flagged, the text becomes the prefix, the Sunday value, a comma and the Saturday
            // value.
            StringBuilder datetype=new StringBuilder(ResManager.loadKDString("休息日=","PlanCalendarerList_49",
                    "mmc-mrp-formplugin",new Object[0]));
            boolean issun=data.getBoolean("issunrest");
            datetype=getDattype(issun,datetype,PlanCalendarWeekEnum.ISSUNREST.getValue());
            weekFreeday.put(Integer.valueOf(PlanCalendarWeekEnum.ISSUNREST.getName()),issun);
            boolean ismon=data.getBoolean("ismonrest");
            datetype=getDattype(ismon,datetype,PlanCalendarWeekEnum.ISMONREST.getValue());
            weekFreeday.put(Integer.valueOf(PlanCalendarWeekEnum.ISMONREST.getName()),ismon);
            boolean istue=data.getBoolean("istuerest");
            datetype=getDattype(istue,datetype,PlanCalendarWeekEnum.ISTUEREST.getValue());
            weekFreeday.put(Integer.valueOf(PlanCalendarWeekEnum.ISTUEREST.getName()),istue);
            boolean iswed=data.getBoolean("iswedrest");
            datetype=getDattype(iswed,datetype,PlanCalendarWeekEnum.ISWEDREST.getValue());
            weekFreeday.put(Integer.valueOf(PlanCalendarWeekEnum.ISWEDREST.getName()),iswed);
            boolean isthu=data.getBoolean("isthurest");
            datetype=getDattype(isthu,datetype,PlanCalendarWeekEnum.ISTHUREST.getValue());
            weekFreeday.put(Integer.valueOf(PlanCalendarWeekEnum.ISTHUREST.getName()),isthu);
            boolean isfri=data.getBoolean("isfrirest");
            datetype=getDattype(isfri,datetype,PlanCalendarWeekEnum.ISFRIREST.getValue());
            weekFreeday.put(Integer.valueOf(PlanCalendarWeekEnum.ISFRIREST.getName()),isfri);
            boolean issat = data.getBoolean("issatrest");
            datetype = getDattype(issat,datetype,PlanCalendarWeekEnum.ISSATREST.getValue());
            weekFreeday.put(Integer.valueOf(PlanCalendarWeekEnum.ISSATREST.getName()),issat);

            // Both builders start with a prefix ending in "=". A text that still ends in "="
            // counts as empty, both while appending and later in getDatetype.
            StringBuilder holiday=new StringBuilder(ResManager.loadKDString("节假日=","PlanCalendarerList_50",
                    "mmc-mrp-formplugin",new Object[0]));
            StringBuilder freeday=new StringBuilder(ResManager.loadKDString("休息日=","PlanCalendarerList_49",
                    "mmc-mrp-formplugin",new Object[0]));

            DynamicObjectCollection dateentrys=data.getDynamicObjectCollection("dateentry");

            // Dates are kept as yyyy-MM-dd text. That fixed-width form sorts in date order, so
            // plain string comparison finds the earliest and latest entry.
            String startdate="";  //暂定当前日历最早的休息日为开始日期
            String enddate="";
            for(DynamicObject dateentry:dateentrys) {
                Date date=dateentry.getDate("workdate");// 获取休息日日期
                String entrydatetype=dateentry.getString("datetype"); //获取休息日类型
                String dateStr=new SimpleDateFormat("yyyy-MM-dd").format(date);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; this is the key
                // used against weekFreeday.
                int i=calendar.get(Calendar.DAY_OF_WEEK);

                // Entries of type "3" are listed as holidays, whatever weekday they fall on.
                if("3".equals(entrydatetype)) holiday.append(holiday.toString().endsWith("=") ? "" : ',')
                        .append(dateStr);   // 为节假日
                // Entries of type "4" are listed only when their weekday is not already a weekly
                // rest day, and a weekday missing from weekFreeday skips the entry. Example: with
                // Saturday flagged, a type "4" entry on a Saturday is left out because the weekly
                // flag covers it.
                if("4".equals(entrydatetype) && (weekFreeday.get(i)!=null) && !weekFreeday.get(i))
                    freeday.append(freeday.toString().endsWith("=") ? "" : ',').append(dateStr); // 获取到周末的日期

                // A blank value takes the first date; after that a date replaces start only when
                // earlier and end only when later. With entries 2020-10-16 and 2020-10-01, start
                // ends as 2020-10-01 and end as 2020-10-16.
                if(StringUtils.isBlank(startdate) || startdate.compareTo(dateStr) > 0) startdate = dateStr;
                if(StringUtils.isBlank(enddate) || enddate.compareTo(dateStr) < 0) enddate = dateStr;
            }
            // Merges the weekly text with the holidays, then merges that result with the extra
            // rest days, dropping empty parts. Example: with the weekly part empty, holidays
            // "节假日=2020-10-10" and extra rest "休息日=2020-10-11" give "节假日=2020-10-10", a CRLF, then
            // "休息日=2020-10-11".
            StringBuilder datetypeStr= getDatetype(datetype, holiday);

            datetypeStr=getDatetype(datetypeStr,freeday);
            overridedata.add(datetypeStr.toString());

            // 获取开始日期，和结束日期
            overridedata.add(startdate);

            // Both dates stay empty strings when the calendar has no date entries.
            overridedata.add(enddate);
            overrideList.add(overridedata);// 一条完整的导出的字段值
        }
        //  将数据写入到sxssfSheet中
        for(int i=0;i<overrideList.size();i++) {
            // getLastRowNum plus one appends below whatever the sheet already holds; for a fresh
            // template that is the caption row at index 3.
            int num=sheetAt.getLastRowNum() + 1;
            Row newRow = sheetAt.createRow(num);
            // 添加每一行的数据
            List<String> sub_list=overrideList.get(i);
            for(int j=0;j<sub_list.size();j++) {
                String data=sub_list.get(j);
                // Every value is written as text, including the dates.
                newRow.createCell((short) j).setCellValue(data);
                // Only multi-line values get a wrap style, so each CRLF-separated part shows on
                // its own line. A separate CellStyle is created for each such cell.
                if(data.contains("\r\n")){ // 针对不同的块显示型字段的换行
                    CellStyle wrapTextstyle=newExcel.createCellStyle();
                    wrapTextstyle.setWrapText(true);
                    newRow.getCell(j).setCellStyle(wrapTextstyle);
                }
            }
        }
    }
    /**
     * Returns a new builder that joins the two parts with CRLF and leaves the inputs untouched. A
     * part whose text ends with "=" holds only its prefix and is omitted. The CRLF is added only
     * when both parts remain, and with both parts empty the result is empty.
     */
    public StringBuilder getDatetype(StringBuilder datetype, StringBuilder holiday) {
        StringBuilder result=new StringBuilder();
        if(!datetype.toString().endsWith("="))
            result.append(datetype);
        if(StringUtils.isNotBlank(result.toString()) && !holiday.toString().endsWith("="))
            result.append("\r\n");
        if(!holiday.toString().endsWith("="))  result.append(holiday);
        return result;
    }

    /**
     * Appends week to datetype in place, preceded by a comma unless the text still ends with "=",
     * and returns the same builder. A non-rest day leaves it unchanged.
     */
    public StringBuilder getDattype(boolean isRestDay,StringBuilder datetype,String week) {
        if(isRestDay) datetype.append(datetype.toString().endsWith("=") ? "" : ',').append(week);
        return datetype;
    }

    /**
     * Builds a one-sheet streaming workbook with the four header rows of the import template: an
     * entity caption, the instruction text, the field keys from attrList, and the captions from
     * attrNameList with example comments on the date type and date columns. Export adds data rows
     * below these; the template download writes the workbook as it is.
     */
    public SXSSFWorkbook createExcelTemp() {
        SXSSFWorkbook newExcel=new SXSSFWorkbook();
        SXSSFSheet newExcelSheet=newExcel.createSheet();
        // Widths are in 1/256 of a character. 10240 gives column 0 forty characters, and the loop
        // below gives columns 1 to 6 twenty characters each (5120).
        newExcelSheet.setColumnWidth((short) 0,(short)10240);
        // 设置一个属性的大小     width 1-255   256*个数
        for(int i=1;i<7;i++)
            newExcelSheet.setColumnWidth((short)i,(short)5120);
        // 模板导入的第一行
        Row row1=newExcelSheet.createRow(0);
        // 模板导入的第二行
        Row row2=newExcelSheet.createRow(1);
        // 模板导入的第三行
        Row row3=newExcelSheet.createRow(2);

        // 模板导入的第四行
        Row row4=newExcelSheet.createRow(3);

        row1.createCell(0).setCellValue(ResManager.loadKDString("计划日历 # mrp_plancalendar","PlanCalendarerList_51",
                "mmc-mrp-formplugin",new Object[0]));


        // The three placeholders are filled with CRLF, giving four lines of instructions. The wrap
        // style below is what makes them show on separate lines.
        row2.createCell(0).setCellValue(String.format(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求"
                        + "%1$s2、红色带星号（*）的字段为必录字段"
                        + "%2$s3、第二行第一个单元格输入#SetNULL，启用单元格输入NULL清空字段"
                        + "%3$s#OverrideEntry",
                "PlanCalendarerList_52",
                "mmc-mrp-formplugin",new Object[0]),"\r\n","\r\n","\r\n"));

        CellStyle wrapTextstyle=newExcel.createCellStyle();//输入说明单元格自动换行
        wrapTextstyle.setWrapText(true);
        row2.getCell(0).setCellStyle(wrapTextstyle);

        // Both styles share the 25 percent grey solid fill and differ only in font colour.
        CellStyle redstyle=getFontStyle(newExcel, IndexedColors.RED.getIndex());
        CellStyle blackstyle=getFontStyle(newExcel, IndexedColors.BLACK.getIndex());

        DataFormat format=newExcel.createDataFormat();
        CellStyle columnStyle=newExcel.createCellStyle();
        // One drawing per sheet; every cell comment below is created from it.
        SXSSFDrawing p=newExcelSheet.createDrawingPatriarch();
        columnStyle.setDataFormat(format.getFormat("@"));

        // 向第三行逐个写属性值
        addLineCell(row3, attrList, null, null);
        // 第四行写导出模板字段名称
        addLineCell(row4, attrNameList, redstyle, blackstyle);

        // 将休息日类型的字段单元格的添加批注
        Comment comment=getCellComment(p,
                new XSSFRichTextString(String.format(ResManager.loadKDString("示例："
                        + "%1$s休息日=周六，周日"
                        + "%2$s节假日=2020-10-10，2020-10-16"
                        + "%3$s同一条计划日历可以添加多行休息日类型","PlanCalendarerList_53",
                        "mmc-mrp-formplugin",new Object[0]),"\r\n", "\r\n", "\r\n")),
                (short)4, 3, (short)7, 9);

        // The rest-day type caption in column 4 gets the multi-line example. Its comment box spans
        // columns 4 to 7 and rows 3 to 9.
        row4.getCell(4).setCellComment(comment);
        // The caption already carries the red style shared by every asterisk caption. Turning on
        // wrapping here changes that shared style, and so every red caption.
        CellStyle cellStyle=row4.getCell(4).getCellStyle();
        cellStyle.setWrapText(true);
        row4.getCell(4).setCellStyle(cellStyle);

        // The start and end date captions each get a one-line example comment in a smaller box.
        comment = getCellComment(p,
                new XSSFRichTextString(ResManager.loadKDString("示例：2020-10-1","PlanCalendarerList_54",
                        "mmc-mrp-formplugin",new Object[0])),
                (short)5, 3, (short)6, 6);

        row4.getCell(5).setCellComment(comment);
        comment = getCellComment(p,
                new XSSFRichTextString(ResManager.loadKDString("示例：2020-10-1","PlanCalendarerList_54",
                        "mmc-mrp-formplugin",new Object[0])),
                (short)6, 3, (short)7, 6);
        row4.getCell(6).setCellComment(comment);
        // The returned workbook is still open; callers write and close it.
        return newExcel;
    }

    /**
     * Each call creates a new style and font in the workbook, so it is called once per colour and
     * the styles are reused.
     */
    private CellStyle getFontStyle(SXSSFWorkbook newExcel, short index) {
        CellStyle style=newExcel.createCellStyle();
        Font font=newExcel.createFont();
        font.setColor(index);
        style.setFont(font);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return style;
    }

    /**
     * Creates a comment anchored to a box with zero offsets. The line and width arguments are the
     * box's first and last column, and column and height its first and last row.
     */
    private Comment getCellComment(SXSSFDrawing p, XSSFRichTextString xssfRichTextString, short line,
                                   int column, short width, int height) {
        Comment comment = p.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, line, column, width, height));
        comment.setString(xssfRichTextString);
        return comment;
    }

    /**
     * Writes one cell per list entry, starting at column 0. Styling happens only when both styles
     * are given, so row 3 stays plain.
     */
    private void addLineCell(Row row, List<String> attrlist, CellStyle redstyle, CellStyle blackstyle) {
        for(int i=0;i<attrlist.size();i++) {
            String attr=attrlist.get(i);
            row.createCell((short)i).setCellValue(attr);
            if (redstyle != null && blackstyle != null) {
                // The asterisk can sit anywhere in the caption.
                if(attr.contains("*"))
                    row.getCell((short)i).setCellStyle(redstyle);
                else
                    row.getCell((short)i).setCellStyle(blackstyle);
            }
        }
    }

    /**
     * Registers listeners only for the full list page. When the list is opened as an F7 selector
     * (form id bos_listf7), no tree, calendar or button wiring is done.
     */
    @Override
    public void initialize() {
        //f7时不用加载左边组织树
        FormShowParameter form = this.getView().getFormShowParameter();
        String f = form.getFormId();
        if("bos_listf7".equals(f)){
            return;
        }
        TreeView orgtree = this.getControl("orgtree");
        if(orgtree != null){
            orgtree.addTreeNodeClickListener(this);
        }
        // These four controls route to click(), which handles year navigation and calendar
        // marking.
        addClickListeners("setdefoultworkcalendar", "setworkcalendar", "preyear", "nextyear");
        WorkCalendar workCalendar = getView().getControl("workcalendarap");
        if (workCalendar != null)
            workCalendar.addClickListener(this);
        // Double-click opens the editor, selection changes drive the calendar panel, and list
        // clicks also reach click().
        BillList list = this.getControl("billlistap");
        list.addListRowDoubleClickListener(this);
        list.addSelectRowsListener(this);
        list.addClickListener(this);

        // Binds the filter container to the calendar entity.
        FilterContainer container = this.getControl("filtercontainerap");
        container.setBillFormId(ENTITY);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // initOrgTree itself returns early under F7.
        this.initOrgTree();
        FormDataModel source = (FormDataModel)e.getSource();
        // Here the F7 case is detected from the model's entity type name rather than from the form
        // id. In that mode the right-hand panels are hidden.
        if(("bos_listf7").equals(source.getDataEntityType().getName())){
            this.getView().setVisible(false, "flexpanelap1","flexpanelap11");
        }
        // "0" means no org node is selected. beforeDoOperation refuses "new" until treeNodeClick
        // stores an org id.
        this.getPageCache().put("selectorg","0");
    }

    /**
     * 双击日历单据，打开编辑界面
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Opens the clicked calendar in its own form, in edit mode and as a modal window, with
        // close callback id "reload".
        ListSelectedRow row = evt.getCurrentListSelectedRow();
        // The primary key is cast to Long, then passed as text in pkId.
        Long id = (Long) row.getPrimaryKeyValue(); // 日历id
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "mrp_plancalendar");
        para.put("pkId", String.valueOf(id));
        para.put("status", OperationStatus.EDIT);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        // 设置弹出方式为模态窗口
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack cb = new CloseCallBack(this, "reload");
        showParameter.setCloseCallBack(cb);
        getView().showForm(showParameter);
    }

    /**
     * Fills the year when it is empty, so click() and treeNodeClick can parse it; skipped under
     * F7.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 年份为空时默认显示当年。
        FormShowParameter form = this.getView().getFormShowParameter();
        String f = form.getFormId();
        if("bos_listf7".equals(f)){
            return;
        }
        // Empty means null, or a value whose text is blank after trimming.
        if(this.getModel().getValue("year")==null
                ||"".equals(String.valueOf(this.getModel().getDataEntity().get("year")).trim())){
            this.setCurYear(Calendar.getInstance().get(Calendar.YEAR));
        }
    }

    /**
     * Keeps the model's year field and the yearshow label in step; click() reads the year back
     * from the model.
     */
    private void setCurYear(int year) {
        // 设置年。
        this.getModel().setValue("year",year);
        Label label = this.getControl("yearshow");
        label.setText(String.valueOf(year));
    }

    /**
     * Builds the org tree. Its "root" node is labelled 全部, top-level orgs are attached as that
     * node's children, and every other org is added as a separate node carrying its parent id so
     * the TreeView can place it.
     */
    private void initOrgTree() {
        //F7的时候不需要加载组织树
        FormShowParameter form = this.getView().getFormShowParameter();
        String f = form.getFormId();
        if("bos_listf7".equals(f)){
            return;
        }
        TreeView orgtree=this.getControl("orgtree");
        List<TreeNode> nodes = new ArrayList<>();
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("全部","PlanCalendarerList_64",
                "mmc-mrp-formplugin",new Object[0]));
        root.setParentid("");
        root.setIsOpened(true);
        root.setId("root");
        root.setChildren(new ArrayList<>());
        nodes.add(root);
        List<Map<String, String>> orgList = this.getAllPermissionOrgs("04");
        // The full id list lets changeMapToTreeOrgNode tell whether a node's parent is in the
        // tree.
        List<String> orgid=new ArrayList<>(orgList.size());
        for(int i=0;i<orgList.size();i++)
            orgid.add(orgList.get(i).get("id"));

        for (int i = 0; i < orgList.size(); i++) {
            Map<String, String> map = orgList.get(i);
            // A null result means the node was skipped or has already been attached under root.
            TreeNode tr = this.changeMapToTreeOrgNode(map,orgid,root);
            if(tr != null)nodes.add(tr);
        }
        orgtree.addNodes(nodes);
    }

    /**
     * Turns one org map into a tree node. It returns null for an empty map or the all-orgs entry
     * with id 9999999999999. It also returns null after attaching a node under root, so that node
     * is not added twice. Only nodes whose parent is found in the list are returned, with their
     * parent id set.
     */
    private TreeNode changeMapToTreeOrgNode(Map<String, String> map,List<String> list,TreeNode root) {

        if(map.isEmpty()||"9999999999999".equals(map.get("id")))
            return null;
        TreeNode node = new TreeNode();
        node.setId(map.get("id"));
        // Any occurrence of the text "workcent" is removed from the displayed name.
        node.setText(map.get("name").replace("workcent",""));
        String isleaf = map.get("isleaf");
        // A missing isleaf is read as "0", and non-leaf nodes get an empty child list so they can
        // be expanded.
        if (isleaf == null) isleaf = "0";
        if("0".equals(isleaf)) node.setChildren(new ArrayList<>());
        String id = map.get("id");

        // Org ids are plain numbers, so only ids carrying the calendar suffix are coloured blue.
        if(id.contains("calendar")) node.setColor("blue");

        // Parent "0" marks a structure root and 9999999999999 the all-orgs entry; both kinds sit
        // directly under the tree's own root.
        if(("0".equals(map.get("parentId"))) || "9999999999999".equals(map.get("parentId")))
        {
            root.addChild(node);
            return null;
        }
        //结构树是一个个添加，所以不存在父节点的，那么就属于父节点所在树下
        if(list.toString().contains(map.get("parentId"))) {
            // The parent id is looked up in the text of the collected id list. When it is found,
            // the node keeps that parent so the TreeView nests it.
            node.setParentid(map.get("parentId"));
            return node;
        }
        // Nodes whose parent did not come back, for example because of the permission filter, fall
        // back under the tree root.
        root.addChild(node);
        return null;
    }

    // 判断选中日历的有效年份范围是否包含该年
    private boolean isSetCalendarAtYear(int year) {
        // Focus ids have the form "<pk>calendar". Any other focus, or none, returns false.
        String idr = this.getFocusId();
        if (idr == null) return false;
        if(idr.contains("calendar")){
            String calendarId = idr.replaceAll("calendar", "").trim();
            QFilter idFilter = new QFilter("id","=",Long.valueOf(calendarId));
            QFilter[] filters = new QFilter[]{idFilter};
            // Loads the calendar by id, and the first result is used.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("mrp_plancalendar",
                    "id,name,expiringyearfrom,expiringyearto",filters);
            DynamicObject calendarInfo = dynamicObjects[0];
            // 获取日历信息,判断日历的有效年份
            String start = (String) calendarInfo.get("expiringyearfrom");
            String end = (String) calendarInfo.get("expiringyearto");
            int startYear = Integer.parseInt(start);
            int endYear = Integer.parseInt(end);
            if(year<startYear || year>endYear)
                return false;
            return true;
        }
        return false;
    }

    @Override
    public void click(EventObject evt) {

        // Every click handled here, including the year buttons and the work calendar, needs a
        // focused calendar first.
        Control c = (Control)evt.getSource();
        String focusid = this.getFocusId();
        // 如果未选中日历，弹出提示窗口
        if(focusid == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择日历。","PlanCalendarerList_56",
                    "mmc-mrp-formplugin",new Object[0]));
            return;
        }

        // 若选中的是日历  判断当前日历还在不在
        if(focusid.contains("calendar")){
            // loadSingle throws when the record is gone; that is how a calendar deleted by someone
            // else is detected.
            String calendarId = focusid.replaceAll("calendar", "").trim();
            try {
                BusinessDataServiceHelper.loadSingle(calendarId,"mrp_plancalendar");
            } catch (Exception e) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了",
                        "PlanCalendarerList_65","mmc-mrp-formplugin",new Object[0]));
                return;
            }
        }

        // The year comes from the model as set by setCurYear, so afterBindData or a tree click
        // must have filled it.
        int year = Integer.parseInt(String.valueOf(this.getModel().getValue("year")));
        // Keys are matched by lowercase prefix, so any control key starting with preyear or
        // nextyear takes these branches.
        if(c.getKey().toLowerCase().startsWith("preyear")) {
            int lastyear = year - 1;
            // The view moves only inside the calendar's valid year range. Otherwise the tip names
            // the requested year, or asks for a calendar when the focus is not one.
            if (!this.isSetCalendarAtYear(lastyear)) {
                if (this.getFocusId() != null && this.getFocusId().contains("calendar"))
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "未设置%s年的工作日历。","PlanCalendarerList_55",
                            "mmc-mrp-formplugin",new Object[0]), year - 1));
                else
                    this.getView().showTipNotification(ResManager.loadKDString("请选择日历。",
                            "PlanCalendarerList_56", "mmc-mrp-formplugin",new Object[0]));
                return;
            }
            String idr = this.getFocusId();
            if (idr.contains("calendar")) {
                String id = idr.replace("calendar", "").trim();
                loadCalendarData(lastyear, id);
            }
        }else if(c.getKey().toLowerCase().startsWith("nextyear")){
            // Here the variable holds year plus one.
            int lastyear = year + 1;
            if (!this.isSetCalendarAtYear(lastyear)) {
                if (this.getFocusId() != null && this.getFocusId().contains("calendar"))
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "未设置%s年的工作日历。","PlanCalendarerList_55",
                            "mmc-mrp-formplugin",new Object[0]), year + 1));
                else
                    this.getView().showTipNotification(ResManager.loadKDString("请选择日历。",
                            "PlanCalendarerList_56", "mmc-mrp-formplugin",new Object[0]));
                return;
            }
            String idr = this.getFocusId();
            if (idr.contains("calendar")) {
                String id = idr.replace("calendar", "").trim();
                loadCalendarData(lastyear, id);
            }
        }
        // Year buttons are not the work calendar control, so the marking step runs only for clicks
        // on the calendar itself.
        WorkCalendar workCalendar = getView().getControl("workcalendarap");
        // 添加休息日点击事件
        if (this.getFocusId() != null && workCalendar.equals(c)) {
            markWorkCalendar(workCalendar, this.getFocusId());
        }
    }

    /**
     * Returns unless a calendar is focused. Otherwise it checks that the calendar record still
     * exists and hands the dates clicked in the control to recordMarkCalendar.
     */
    private void markWorkCalendar(WorkCalendar workCalendar, String orgId) {
        if(!this.getFocusId().contains("calendar"))return;// 选中的是非日历时返回
        // These strings are later compared with workdates formatted as yyyy-MM-dd, so they only
        // match in that format.
        List<String> dateList = workCalendar.getDateList(); // 这个是当前点击时候选中的日期数组
        // 根据选中的日历id找到日历记录，并修改工作日
        String calendarId=this.getFocusId().replaceAll("calendar","").trim();
        QFilter calendarid=new QFilter("id","=",Long.valueOf(calendarId));
        QFilter[] qfilters={calendarid};
        DynamicObject[] dynamicObjects=BusinessDataServiceHelper.load(ENTITY,
                "id,name,createorg",qfilters);
        // An empty result means the calendar is gone, and nothing is recorded.
        if(dynamicObjects.length<=0)return;
        this.recordMarkCalendar(dateList, calendarId, workCalendar);
    }

    // 将选中的日历，在选中的日期在Entity里面记录下来
    private void recordMarkCalendar(List<String> dateList, String calendarId,WorkCalendar workCalendar) {
        // Writes the control's selected dates into the calendar's date entries, using the
        // control's current date type. It stops for calendars not in status "A" and for date type
        // "2". A date that already has an entry gets the new type; other dates get a new entry.
        // Afterwards setDateTypeCallBack repaints the dates in the control.
        QFilter[] filters=new QFilter[1];
        filters[0]=new QFilter("id","=",Long.valueOf(calendarId));
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        ORM orm=ORM.create();

        // Reads through the ORM with all entry fields, so the whole entry collection can be
        // changed and written back.
        DynamicObjectCollection workCalendarDb=orm.query(ENTITY,
                "id,status,enable ,dateentry.*",filters);
        DynamicObject calendarInfo=workCalendarDb.get(0);
        // 需要判断日历的状态是否是暂存
        String status = (String) calendarInfo.get("status");
        // The tip text calls "A" the draft state; calendars in any other status cannot be marked.
        if(!"A".equals(status)){
            this.getView().showTipNotification(ResManager.loadKDString("只能标注暂存的日历。",
                    "PlanCalendarerList_57","mmc-mrp-formplugin",new Object[0]));
            return;
        }

        // 需要判断勾选上的是否是半工作日，半工作日不可选。
        if("2".equals(workCalendar.getDateType())) {
            this.getView().showTipNotification(ResManager.loadKDString("不能标注半工作日。",
                    "PlanCalendarerList_58","mmc-mrp-formplugin",new Object[0]));
            return;
        }
        // Entries are changed and saved only when exactly one calendar came back; the control
        // callback below runs either way.
        if(workCalendarDb.size()==1){
            DynamicObjectCollection dateentry=workCalendarDb.get(0).getDynamicObjectCollection("dateentry");
            // Each selected date is first searched for in the text of the entry collection. On a
            // hit, the inner loop finds the entry whose formatted workdate equals it, overwrites
            // its type and stops at that first match.
            for(int i=0;i<dateList.size();i++) {
                // 包含同样的日期判断
                if(dateentry.toString().indexOf(dateList.get(i)) != -1) {
                    // 意味着之前标注的在日历中存在，同样需要更改该日期的工作类型
                    for(int j=0;j<dateentry.size();j++) {
                        DynamicObject dateEntryInfo=dateentry.get(j);
                        Date date = (Date)dateEntryInfo.get("workdate");//从日期里面获取每一天
                        String dateString = SDF.format(date);
                        if(dateString.equals(dateList.get(i))) {
                            dateEntryInfo.set("datetype", workCalendar.getDateType());
                            break;
                        }
                    }
                }else {
                    // 新增一个 entry
                    DynamicObject entry=dateentry.addNew();
                    try {
                        entry.set("workdate", SDF.parse(dateList.get(i)));
                    } catch (ParseException e) {
                        // A date that fails to parse is only logged at debug level; the entry is
                        // still added with its type.
                        logger.debug(e.getMessage());
                    }
                    entry.set("datetype", workCalendar.getDateType());
                }
            }
            // One update call writes the calendar together with its changed and new entries.
            orm.update(new DynamicObject[]{workCalendarDb.get(0)});
            this.getView().showSuccessNotification(ResManager.loadKDString("标注成功。",
                    "PlanCalendarerList_59","mmc-mrp-formplugin",new Object[0]));
        }
        // Called with the same dates and type so the control shows the new marks.
        workCalendar.setDateTypeCallBack(dateList, workCalendar.getDateType());
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Node ids come in three forms: "<pk>calendar" for a calendar, a numeric org id, and
        // "root" for the top node.
        String calendarId = (String)e.getNodeId();
        // 未选中节点时直接返回
        if(calendarId == null) return;
        BillList list = this.getControl("billlistap");
        if(calendarId.contains("calendar")) {
            // Removing the suffix leaves the calendar's primary key.
            String calendar = calendarId.replaceAll("calendar", "");
            // The list is narrowed to that one calendar and its selection is cleared. The calendar
            // is then drawn for the year held in the model.
            QFilter IdFilter = new QFilter("id","=",Long.valueOf(calendar));
            FilterParameter qr = new FilterParameter(IdFilter, "");
            list.setQueryFilterParameter(qr);
            list.clearSelection();
            int year = Integer.parseInt(String.valueOf(this.getModel().getValue("year")));
            loadCalendarData(year,calendar);
        }else if(!calendarId.contains("root")) {
            // 按选中的组织过滤列表，并记录选中的组织
            QFilter orgid=new QFilter("createorg","=",Long.valueOf(calendarId));
            FilterParameter qr = new FilterParameter(orgid,"");
            // The chosen org id is stored as the custom parameter createorgid, and the show
            // parameter is cached again so the change is kept. The same id goes into the page
            // cache as selectorg for the "new" check.
            getView().getFormShowParameter().setCustomParam("createorgid", Long.valueOf(calendarId));
            this.getView().cacheFormShowParameter();
            list.setQueryFilterParameter(qr);
            list.refresh();
            list.clearSelection();
            this.getPageCache().put("selectorg", calendarId);
        }else if(calendarId.contains("root")) {
            // The root node restores the same permitted-org filter that setFilter applies, clears
            // the stored org and sets selectorg back to "0".
            QFilter orgid=new QFilter("createorg","in",setOrgFilter());
            FilterParameter qr = new FilterParameter(orgid,"");
            list.setQueryFilterParameter(qr);
            list.refresh();
            list.clearSelection();
            this.getView().getFormShowParameter().setCustomParam("createorgid", null);
            this.getView().cacheFormShowParameter();
            this.getPageCache().put("selectorg", "0");
        }
        TreeView orgtree = this.getControl("orgtree");
        // Re-selects the clicked node in the tree.
        orgtree.showNode(e.getNodeId().toString());
    }

    // 加载工作日历
    private void loadCalendarData(int year, String calendarId) {
        // Loads the whole calendar and passes every date entry to the control as a map of workDate
        // (yyyy-MM-dd) and dateType. The year to show is set on the control separately, and
        // setCurYear keeps the label and model in step.
        DynamicObject dynamicObjects = BusinessDataServiceHelper.loadSingle(calendarId,"mrp_plancalendar");
        WorkCalendar workCalendar = getView().getControl("workcalendarap");
        // 加载当前年的工作日历。
        List<Map<String, String>> workDataList = new ArrayList<>(16);
        workCalendar.setYear(year);
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        // 加载日历的日期分录数据
        for(int i=0;i<dynamicObjects.getDynamicObjectCollection("dateEntry").size();i++) {
            Map<String,String> markDateMap=new HashMap<>(16);
            DynamicObject obj=dynamicObjects.getDynamicObjectCollection("dateEntry").get(i);
            String dateKey = SDF.format(obj.getDate("workdate"));
            markDateMap.put("workDate", dateKey);
            markDateMap.put("dateType", obj.getString("datetype"));
            workDataList.add(markDateMap);
        }

        // setWorkDataList has to come before setData, which pushes the data to the control.
        workCalendar.setWorkDataList(workDataList);
        workCalendar.setData();
        this.setCurYear(year);
    }
    private void refshList() {
        BillList list = this.getControl("billlistap");
        list.refresh();
    }

    /**
     * Returns a map from yyyy-MM-dd date to entry date type for the given org and its parent orgs
     * between the two dates. Any blank argument gives an empty map.
     */
    public static Map<String, Object> getMarkDateMap(String orgId, String dateFrom, String dateTo) {
        Map<String, Object> markDateMap = new HashMap<>();
        if (StringUtils.isBlank(orgId) || StringUtils.isBlank(dateFrom) || StringUtils.isBlank(dateTo))
            return markDateMap;
        findAllMarkDate(markDateMap, orgId, dateFrom, dateTo);

        return markDateMap;
    }

    /**
     * Queries the org's calendars for date entries in the range and records each date not yet in
     * the map. It then recurses with the parent org until the parent is blank or "0". The starting
     * org is processed before its parents and existing keys are kept, so the nearest org wins: if
     * the org marks 2020-10-01 as 4 and its parent marks it 3, the map keeps 4.
     */
    private static void findAllMarkDate(Map<String, Object> markDateMap, String orgId, String dateFromStr, String dateToStr) {
       SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date dateFrom = null;
        Date dateTo = null;
        // A date that cannot be parsed is logged and stays null, and the filters below are built
        // with it.
        try {
            dateFrom = dateFormat.parse(dateFromStr);
            dateTo = dateFormat.parse(dateToStr);
        } catch (ParseException px) {
            logger.error("日期格式转换异常。"+ px);
        }

        // 首先看当前组织，查询数据库是否有日历？
        QFilter[] filters = new QFilter[4];
        filters[0] = new QFilter("createorg.id", "=", Long.valueOf(orgId));
        filters[1] = new QFilter("dateentry.workdate", ">=", dateFrom);
        filters[2] = new QFilter("dateentry.workdate", "<=", dateTo);
        // Fields are read by position: 1 is the workdate and 2 the date type.
        DynamicObjectCollection entityList = QueryServiceHelper.query(ENTITY, "id, dateentry.workdate, dateentry.datetype", filters, null);
        if (entityList != null && entityList.size() > 0) {
            SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
            // 存在
            for (DynamicObject date : entityList) {
                String dateKey = SDF.format(date.getDate(1));
                // The first value seen for a date is kept, also among several calendars of the
                // same org.
                if (!markDateMap.containsKey(dateKey))
                    markDateMap.put(dateKey, date.getInt(2));
            }
        }

        // Recursion stops when getOrgPrentId finds no structure row (blank) or the parent is "0".
        String parentOrgId = getOrgPrentId(orgId);
        if(StringUtils.isNotBlank(parentOrgId) && !"0".equals(parentOrgId))
            findAllMarkDate(markDateMap, parentOrgId, dateFromStr, dateToStr);
    }

    /**
     * Looks up the org's row in the default org view with treetype "01" and returns its parent as
     * text. It returns an empty string when no row exists.
     */
    public static String getOrgPrentId(String id) {
        String parentId= "";
        QFilter[] qf=new QFilter[3];
        qf[0]=new QFilter("view.isdefault","=","1");
        qf[1]=new QFilter("view.treetype","=","01");
        qf[2]=new QFilter("org","=",Long.valueOf(id));
        //获取组织的父节点信息

        DynamicObject parentObj = QueryServiceHelper.queryOne("bos_org_structure", "id,parent", qf);

        if(parentObj == null)
            return parentId;
        return parentObj.getString("parent");
    }

    // 获取聚焦行的日历Id，没有聚焦行时从页面缓存中获取
    public String getFocusId() {
        // With no focused row the concatenation yields "nullcalendar", which triggers the fallback
        // to the id cached by selectRowsChange. The result can still be null.
        BillList bill = this.getControl("billlistap");
        String id = bill.getFocusRowPkId()+"calendar";
        if(!id.equals("nullcalendar"))return id;
        else return this.getPageCache().get("calendar");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Only the "new" operation is checked. An org node must be selected in the tree, and the
        // user must hold the given permission item in that org; otherwise the operation is
        // cancelled with a tip.
        AbstractOperate op = (AbstractOperate) e.getSource();
        // 新增时校验是否选中了组织，以及是否有该组织的新增权限
        if ("new".equals(op.getOperateKey())) {

            // selectorg is null before afterCreateNewData runs and "0" after the root node is
            // clicked; both count as no org selected.
            if (this.getPageCache().get("selectorg") == null || ("0").equals(this.getPageCache().get("selectorg"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中左侧树形节点",
                        "PlanCalendarerList_66",
                        "mmc-mrp-formplugin", new Object[0]));
                e.setCancel(true);

            } else {
                RequestContext requestContext = RequestContext.get();
                Long orgId = Long.valueOf(this.getPageCache().get("selectorg"));
                // 当前组织
                int flag = PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(), orgId,
                        getView().getFormShowParameter().getAppId(), ENTITY, "47156aff000000ac");
                // A result of 0 is treated as missing permission.
                if (flag == 0) {
                    DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,name",
                            new QFilter[]{new QFilter("id", "=", orgId)});
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "您没有组织:[%s]的新增权限", "PlanCalendarerList_67",
                            "mmc-mrp-formplugin", new Object[0]), (org == null) ? "" : org.get("name")));
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // submit1 and enable1 go on only when the operation itself succeeded; default runs
        // whatever the result.
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        BillList billList = this.getView().getControl("billlistap");
        // Rows are taken from the list's current selection and passed to the matching handler.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        if("submit1".equals(operateKey)) {
            if(!e.getOperationResult().isSuccess())return;
            this.submitOperate(selectedRows);
        }else if("enable1".equals(operateKey)) {
            if(!e.getOperationResult().isSuccess())return;
            this.enableOperate(selectedRows);
        } else if("default".equals(operateKey)) {
            this.defaultOperate(selectedRows);
        } else if("delete".equals(operateKey)) {
            // 删除时，右边的面板处于隐藏
            this.getView().setVisible(false, "flexpanelap1","flexpanelap11");
        } else if ("importdownload".equals(operateKey)) { // 点击导入模板时,动态生成一个模板数据交给前台下载
            // Builds the template and writes it to memory. It is then stored in the temporary file
            // cache under the localized file name, and the view downloads the returned URL.
            ByteArrayOutputStream outStream=null;
            ByteArrayInputStream inStream = null;
            SXSSFWorkbook newExcel = null;
            try {
                newExcel = createExcelTemp(); //返回自定义的导入模板
                outStream = new ByteArrayOutputStream();
                newExcel.write(outStream);
                inStream = new ByteArrayInputStream(outStream.toByteArray());
                // 保存到临时文件中
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                // 2 * 60 * 60 = 7200 seconds, so the cached file expires after two hours.
                int timeout = 2 * 60 * 60;
                String tempUrl = cache.saveAsUrl(ResManager.loadKDString("计划日历引入模板.xlsx","PlanCalendarerList_63",
                        "mmc-mrp-formplugin",new Object[0]), inStream, timeout);
                // 文件下载框
                getView().download(tempUrl);
            } catch (IOException ex) {
                // Write failures become a KDBizException carrying only the message.
                throw new KDBizException(ex.getMessage());
            }finally { //临时文件关闭流操作
                // Errors while closing are logged instead of thrown.
                try {
                    if(outStream != null) outStream.close();
                    if(newExcel != null) newExcel.close();
                    if(inStream != null) inStream.close();
                } catch (IOException ioe) {
                    logger.error("下载计划日历引入模板异常", ioe);
                }
            }
        }
    }

    /**
     * Sets isfault on the selected calendars. A single selected row is checked first for status
     * "C", the given permission item and not being disabled, and any failure is shown at once. If
     * any selected row's org already has another audited, enabled calendar with isfault set, a
     * confirmation with id "default" is shown and nothing is saved here. Otherwise each row is
     * saved with isfault "1", and failures are collected into one message.
     */
    private void defaultOperate(ListSelectedRowCollection selectedRows){
        StringBuilder error=new StringBuilder();
        RequestContext requestContext=RequestContext.get();
        // Set to false once a confirmation is shown, which hands the rest of the work over to
        // confirmCallBack.
        boolean flag=true;//判断是否需要提示
        if (selectedRows.size()==1)
        {
            ListSelectedRow row = selectedRows.get(0);
            if(!"C".equals(row.getBillStatus())){
                error.append(String.format(ResManager.loadKDString(
                        "日历编码：[%1$s]，只有已审核的数据才允许设置默认日历。%2$s",
                        "PlanCalendarerList_78", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                this.getView().showMessage(ResManager.loadKDString("默认日历设置失败",
                        "PlanCalendarerList_79","mmc-mrp-formplugin",new Object[0]),
                        error.toString(),MessageTypes.Default);
                return;
            }
            DynamicObject obj=BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),ENTITY);
            int hasPer=PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(),row.getMainOrgId(),
                    getView().getFormShowParameter().getAppId(),ENTITY,"0=O4NDUXIQPR");

            if(hasPer==0){
                error.append(String.format(ResManager.loadKDString("日历编码：[%1$s]，您没有设置默认日历权限。%2$s",
                        "PlanCalendarerList_80", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                this.getView().showMessage(ResManager.loadKDString("默认日历设置失败",
                        "PlanCalendarerList_79","mmc-mrp-formplugin",new Object[0]),
                        error.toString(),MessageTypes.Default);
                return;
            }else if("0".equals(obj.getString("enable"))){
                error.append(String.format(ResManager.loadKDString("日历编码：[%1$s]，已禁用，不允许设置默认日历。%2$s",
                        "PlanCalendarerList_81", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                this.getView().showMessage(ResManager.loadKDString("默认日历设置失败",
                        "PlanCalendarerList_79","mmc-mrp-formplugin",new Object[0]),
                        error.toString(),MessageTypes.Default);
                return;
            }
        }
        for(int i=0;i<selectedRows.size();i++)
        {
            ListSelectedRow row = selectedRows.get(i);
            // A conflict is another calendar (different id) in the same create org with isfault
            // "1", status "C" and enable "1".
            QFilter idFilter = new QFilter("id", "!=", row.getPrimaryKeyValue());
            QFilter orgFilter = new QFilter("createorg.id", "=", row.getMainOrgId());
            QFilter defaultFilter = new QFilter("isfault", "=", "1");
            QFilter statusFilter =new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");

            // The first conflicting row opens the prompt and ends the scan; defaultConfirm later
            // handles every selected row again.
            if(QueryServiceHelper.exists(ENTITY, new QFilter[]{idFilter, orgFilter, defaultFilter,statusFilter,enableFilter})) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("default");
                DynamicObject org = BusinessDataServiceHelper.loadSingle(row.getMainOrgId(), "bos_org", "id,name");
                this.getView().showConfirm(String.format(ResManager.loadKDString("创建组织：[%s]已设置默认日历，是否需要设置新的默认日历？",
                        "PlanCalendarerList_82", "mmc-mrp-formplugin",new Object[0]),org.get("name")),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                flag = false;
                break;
            }
        }
        //无需确认时，直接设置默认日历
        if(flag) {
            //循环选择的日历集合，查询下是否存在有默认的
            for (int i = 0; i < selectedRows.size(); i++) {
                // Rows not in status "C" only add a message; the other rows are saved one by one.
                ListSelectedRow row = selectedRows.get(i);
                if(!"C".equals(row.getBillStatus())){
                    error.append(String.format(ResManager.loadKDString(
                            "日历编码：[%1$s]，只有已审核的数据才允许设置默认日历。%2$s",
                            "PlanCalendarerList_78", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                    continue;
                }
                QFilter idFilter = new QFilter("id", "=", row.getPrimaryKeyValue());
                QFilter defaultFilter = new QFilter("isfault", "=", "1");
                // 该组织存在有其他默认日历吗？
                QFilter orgFilter = new QFilter("createorg.id", "=", row.getMainOrgId());
                QFilter statusFilter =new QFilter("status", "=", "C");
                QFilter enableFilter = new QFilter("enable", "=", "1");

                idFilter = new QFilter("id", "!=", row.getPrimaryKeyValue());
                // The conflict query runs again for each row right before it is saved.
                if(!QueryServiceHelper.exists(ENTITY, new QFilter[]{idFilter, orgFilter, defaultFilter,statusFilter,enableFilter})){
                    DynamicObject obj=BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),ENTITY);
                    int hasPer=PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(),row.getMainOrgId(),
                            getView().getFormShowParameter().getAppId(),ENTITY,"0=O4NDUXIQPR");
                    if(hasPer==0){
                        error.append(String.format(ResManager.loadKDString("日历编码：[%1$s]，您没有设置默认日历权限。%2$s",
                                "PlanCalendarerList_80", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                    }else if("0".equals(obj.getString("enable"))){
                        error.append(String.format(ResManager.loadKDString("日历编码：[%1$s]，已禁用，不允许设置默认日历。%2$s",
                                "PlanCalendarerList_81", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                    }
                    else
                    {
                        // Only the isfault flag is changed on the fully loaded calendar before it
                        // is saved.
                        obj.set("isfault","1");
                        SaveServiceHelper.save(new DynamicObject[]{obj});
                    }
                }
            }
            // Collected failures are shown in one message even when some rows were saved;
            // otherwise a success tip appears. The list is refreshed in either case.
            if(flag)
            {
                if (error.length() > 0) this.getView().showMessage(ResManager.loadKDString("默认日历设置失败",
                        "PlanCalendarerList_79","mmc-mrp-formplugin",new Object[0]),
                        error.toString(),MessageTypes.Default);
                else this.getView().showSuccessNotification(ResManager.loadKDString("默认日历设置成功。",
                        "PlanCalendarerList_62","mmc-mrp-formplugin",new Object[0]));
                this.refshList();
            }
        }
    }

    /**
     * Enables the selected audited calendars. A single selected row is checked first for status
     * "C", for already being enabled and for the given permission item. A scan then looks for
     * disabled rows with isfault set whose org already has another audited, enabled default; the
     * first such row opens a confirmation with id "enable1". Without a conflict, rows are set to
     * enable "1" and saved, and failures are collected.
     */
    private void enableOperate(ListSelectedRowCollection selectedRows) {
        StringBuilder error=new StringBuilder();
        RequestContext requestContext=RequestContext.get();
        boolean flag=true;
        if (selectedRows.size()==1)
        {
            ListSelectedRow row = selectedRows.get(0);
            if(!"C".equals(row.getBillStatus())){
                error.append(String.format(ResManager.loadKDString("日历编码:[%1$s]，只有已审核的数据才允许启用。%2$s",
                        "PlanCalendarerList_73", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                this.getView().showMessage(ResManager.loadKDString("启用失败",
                        "PlanCalendarerList_74","mmc-mrp-formplugin",new Object[0]),
                        error.toString(),MessageTypes.Default);
                return;
            }
            DynamicObject obj=BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
                    ENTITY,"id,isfault,enable,status");

            if("1".equals(obj.getString("enable")))
            {
                error.append(String.format(ResManager.loadKDString("日历编码:[%1$s]，已经是启用状态。%2$s",
                        "PlanCalendarerList_75", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                this.getView().showMessage(ResManager.loadKDString("启用失败",
                        "PlanCalendarerList_74","mmc-mrp-formplugin",new Object[0]),
                        error.toString(),MessageTypes.Default);
                return;
            }
            int hasPer=PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(),row.getMainOrgId(),
                    getView().getFormShowParameter().getAppId(),ENTITY,"4730fc5d000000ac");

            if(hasPer==0){
                error.append(String.format(ResManager.loadKDString("日历编码：[%1$s],您没有启用权限。%2$s",
                        "PlanCalendarerList_76", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                this.getView().showMessage(ResManager.loadKDString("启用失败",
                        "PlanCalendarerList_74","mmc-mrp-formplugin",new Object[0]),
                        error.toString(),MessageTypes.Default);
                return;
            }
        }
        for(int i=0;i<selectedRows.size();i++)
        {
            ListSelectedRow row = selectedRows.get(i);
            // The scan skips unaudited rows, rows already enabled and rows without isfault. Only
            // enabling a default calendar can produce a second enabled default in the org.
            if(!"C".equals(row.getBillStatus())) continue;
            DynamicObject obj=BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
                    ENTITY,"id,isfault,enable,status");

            //如果已经是启用情况或者不是默认编号的情况，不需要判断
            if("1".equals(obj.getString("enable")) || !obj.getBoolean("isfault")) continue;

            // 如果是默认编号也启用，需要查询是否存在其他启用且默认编号的情况
            QFilter idFilter = new QFilter("id", "!=", row.getPrimaryKeyValue());
            QFilter orgFilter = new QFilter("createorg.id", "=", row.getMainOrgId());
            QFilter defaultFilter = new QFilter("isfault", "=", "1");
            QFilter statusFilter =new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            if(QueryServiceHelper.exists(ENTITY, new QFilter[]{idFilter, orgFilter, defaultFilter,statusFilter,enableFilter})) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("enable1");
                DynamicObject org = BusinessDataServiceHelper.loadSingle(row.getMainOrgId(), "bos_org", "id,name");
                this.getView().showConfirm(String.format(ResManager.loadKDString("创建组织：[%s]已存在启用的默认日历，是否启用并替换原有默认日历？",
                        "PlanCalendarerList_77","mmc-mrp-formplugin",new Object[0]),org.get("name")),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                flag=false;
                break;
            }
        }
        if(flag)
        {
            for(int i=0;i<selectedRows.size();i++)
            {
                ListSelectedRow row = selectedRows.get(i);
                if(!"C".equals(row.getBillStatus())){
                    error.append(String.format(ResManager.loadKDString("日历编码:[%1$s]，只有已审核的数据才允许启用。%2$s",
                            "PlanCalendarerList_73", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                    continue;
                }
                DynamicObject obj=BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
                        ENTITY,"id,isfault,enable,status");

                if("1".equals(obj.getString("enable")))
                {
                    error.append(String.format(ResManager.loadKDString("日历编码:[%1$s]，已经是启用状态。%2$s",
                            "PlanCalendarerList_75", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                    continue;
                }
                // Missing permission only adds a message, and the loop goes on.
                int hasPer=PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(),row.getMainOrgId(),
                        getView().getFormShowParameter().getAppId(),ENTITY,"4730fc5d000000ac");

                if(hasPer==0) error.append(String.format(ResManager.loadKDString("日历编码：[%1$s],您没有启用权限。%2$s",
                        "PlanCalendarerList_76", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                else
                {
                    if(obj.getBoolean("isfault"))
                    {
                        //是默认的日历，同组织下已有启用的默认日历时跳过
                        QFilter idFilter = new QFilter("id", "!=", row.getPrimaryKeyValue());
                        QFilter defaultFilter = new QFilter("isfault", "=", "1");
                        QFilter orgFilter = new QFilter("createorg.id", "=", row.getMainOrgId());
                        QFilter statusFilter =new QFilter("status", "=", "C");
                        QFilter enableFilter = new QFilter("enable", "=", "1");
                        // A default calendar that would clash is skipped without a message.
                        if(QueryServiceHelper.exists(ENTITY, new QFilter[]{idFilter, orgFilter, defaultFilter,statusFilter,enableFilter})) continue;
                        else
                        {
                            obj.set("enable","1");
                        }
                    }else
                    {
                        obj.set("enable","1");
                    }
                    SaveServiceHelper.save(new DynamicObject[]{obj});
                }
            }
        }
        // Shows the collected errors or the success tip, then refreshes the list.
        if(flag)
        {
            if (error.length() > 0) this.getView().showMessage(ResManager.loadKDString("启用失败",
                    "PlanCalendarerList_74","mmc-mrp-formplugin",new Object[0]),
                    error.toString(),MessageTypes.Default);
            else this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。",
                    "PlanCalendarerList_61","mmc-mrp-formplugin",new Object[0]));
            this.refshList();
        }
    }

    /**
     * Marks valid rows as submitted by setting status to "C" and saving each one. In single-row
     * mode each failed check is reported at once. A selected draft with isfault set, whose org
     * already has an audited, enabled default, opens a confirmation with id "submit1" instead, and
     * nothing is saved in that pass.
     */
    private void submitOperate(ListSelectedRowCollection selectedRows) {
        /**
         *  1、只有暂存状态可以提交
         *  2、判断是否有权限
         *  3、判断是否是默认的，默认的情况需要判断组织下是否已经有默认值，若有，提示并处理
         */
        StringBuilder error=new StringBuilder();
        RequestContext requestContext=RequestContext.get();
        boolean flag=true;
        if (selectedRows.size()==1)
        {
            ListSelectedRow row = selectedRows.get(0);
            if(!"A".equals(row.getBillStatus())){
                error.append(String.format(ResManager.loadKDString("日历编码:[%1$s]，只有暂存状态的数据才允许提交。%2$s",
                        "PlanCalendarerList_68", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                this.getView().showMessage(ResManager.loadKDString("提交失败",
                        "PlanCalendarerList_69","mmc-mrp-formplugin",new Object[0]),
                        error.toString(),MessageTypes.Default);
                return;
            }
            DynamicObject obj=BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
                    ENTITY,"id,isfault,enable,status");

            if("0".equals(obj.getString("enable")))
            {
                error.append(String.format(ResManager.loadKDString("日历编码:[%1$s]，已禁用数据不允许提交。%2$s",
                        "PlanCalendarerList_70", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                this.getView().showMessage(ResManager.loadKDString("提交失败",
                        "PlanCalendarerList_69","mmc-mrp-formplugin",new Object[0]),
                        error.toString(),MessageTypes.Default);
                return;
            }
            int hasPer=PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(),row.getMainOrgId(),
                    getView().getFormShowParameter().getAppId(),ENTITY,"804f6478000000ac");

            if(hasPer==0){
                error.append(String.format(ResManager.loadKDString("日历编码：[%1$s],您没有提交权限。%2$s",
                        "PlanCalendarerList_71", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                this.getView().showMessage(ResManager.loadKDString("提交失败",
                        "PlanCalendarerList_69","mmc-mrp-formplugin",new Object[0]),
                        error.toString(),MessageTypes.Default);
                return;
            }
        }
        // 在提交前，需要根据选择数据判断是否会存在默认正常启用，然后提示确认
        for(int i=0;i<selectedRows.size();i++)
        {
            // The scan skips non-draft rows, disabled rows and rows without isfault, because only
            // a default calendar can clash with the org's existing default.
            ListSelectedRow row = selectedRows.get(i);
            if(!"A".equals(row.getBillStatus()))
                continue;
            DynamicObject obj=BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
                    ENTITY,"id,isfault,enable,status");

            if("0".equals(obj.getString("enable")))
                continue;
            // 如果是默认的，需要判断是否有其他默认的
            if(!obj.getBoolean("isfault"))
            {
                continue;
            }
            QFilter idFilter = new QFilter("id", "!=", row.getPrimaryKeyValue());
            QFilter orgFilter = new QFilter("createorg.id", "=", row.getMainOrgId());
            QFilter defaultFilter = new QFilter("isfault", "=", "1");
            QFilter statusFilter =new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            if(QueryServiceHelper.exists(ENTITY, new QFilter[]{idFilter, orgFilter, defaultFilter,statusFilter,enableFilter}))
            {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit1");
                DynamicObject org = BusinessDataServiceHelper.loadSingle(row.getMainOrgId(), "bos_org", "id,name");
                this.getView().showConfirm(String.format(ResManager.loadKDString("创建组织：[%s]存在已审核可用的默认日历，是否提交并替换原有默认日历？",
                        "PlanCalendarerList_72", "mmc-mrp-formplugin",new Object[0]),org.get("name")),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                flag=false;
                break;
            }
        }
        if(flag)
        {
            for(int i=0;i<selectedRows.size();i++)
            {
                ListSelectedRow row = selectedRows.get(i);
                if(!"A".equals(row.getBillStatus())){
                    error.append(String.format(ResManager.loadKDString("日历编码:[%1$s]，只有暂存状态的数据才允许提交。%2$s",
                            "PlanCalendarerList_68", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                    continue;
                }
                DynamicObject obj=BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
                        ENTITY,"id,isfault,enable,status");

                if("0".equals(obj.getString("enable")))
                {
                    error.append(String.format(ResManager.loadKDString("日历编码:[%1$s]，已禁用数据不允许提交。%2$s",
                            "PlanCalendarerList_70", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                    continue;
                }
                int hasPer=PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(),row.getMainOrgId(),
                        getView().getFormShowParameter().getAppId(),ENTITY,"804f6478000000ac");

                // Unlike the other checks in this loop, missing permission shows the message at
                // once and ends the loop. Rows earlier in the selection stay saved, and later rows
                // are not handled.
                if(hasPer==0) {
                    error.append(String.format(ResManager.loadKDString("日历编码：[%1$s],您没有提交权限。%2$s",
                            "PlanCalendarerList_71", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                    this.getView().showMessage(ResManager.loadKDString("提交失败",
                            "PlanCalendarerList_69","mmc-mrp-formplugin",new Object[0]),
                            error.toString(),MessageTypes.Default);
                    return;
                }
                else
                {
                    if(obj.getBoolean("isfault")){
                        //同组织下已有已审核启用的默认日历时跳过
                        QFilter idFilter = new QFilter("id", "!=", row.getPrimaryKeyValue());
                        QFilter defaultFilter = new QFilter("isfault", "=", "1");
                        QFilter orgFilter = new QFilter("createorg.id", "=", row.getMainOrgId());
                        QFilter statusFilter =new QFilter("status", "=", "C");
                        QFilter enableFilter = new QFilter("enable", "=", "1");
                        // A default calendar that would clash is left unsubmitted, without a
                        // message.
                        if(QueryServiceHelper.exists(ENTITY, new QFilter[]{idFilter, orgFilter, defaultFilter,statusFilter,enableFilter}))
                        {
                            continue;
                        }
                        // Only the status field changes; the row keeps its enable and isfault
                        // values.
                        obj.set("status", "C");
                    }else{
                        obj.set("status","C");
                    }
                    SaveServiceHelper.save(new DynamicObject[]{obj});
                }
            }
        }
        if(flag)
        {
            if (error.length() > 0) this.getView().showMessage(ResManager.loadKDString("提交失败",
                    "PlanCalendarerList_69","mmc-mrp-formplugin",new Object[0]),
                    error.toString(),MessageTypes.Default);
            else this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。",
                    "PlanCalendarerList_60","mmc-mrp-formplugin",new Object[0]));
            this.refshList();
        }
    }

    /**
     * Routes the answer of the three confirmations. The default prompt acts only on Yes, while
     * enable1 and submit1 also act on No by handling the rows without a clash. Rows come from the
     * list's selection at the time of the answer, and the list is refreshed whatever the answer.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        RequestContext requestContext=RequestContext.get();
        int success=0;
        boolean flag=false;
        if("default".equals(messageBoxClosedEvent.getCallBackId()) &
                messageBoxClosedEvent.getResult()== MessageBoxResult.Yes) {
            this.defaultConfirm(selectedRows);
        }else if("enable1".equals(messageBoxClosedEvent.getCallBackId())) {
            this.enableConfirm(messageBoxClosedEvent, selectedRows);
        }else if("submit1".equals(messageBoxClosedEvent.getCallBackId())) {
            this.submitConfirm(messageBoxClosedEvent, selectedRows);
        }
        this.refshList();
    }

    /**
     * On Yes, every valid draft row is submitted. For a row with isfault set, the other audited,
     * enabled defaults in its org first get isfault "0" and are saved. On No, valid rows are
     * submitted except defaults that still clash, which are skipped without a message. Status,
     * enable and permission failures are collected in both cases.
     */
    private void submitConfirm(MessageBoxClosedEvent messageBoxClosedEvent, ListSelectedRowCollection selectedRows) {
        RequestContext requestContext;
        requestContext = RequestContext.get();
        int success=0;
        boolean flag=false;
        StringBuilder error = new StringBuilder();
        if(messageBoxClosedEvent.getResult()== MessageBoxResult.Yes) {
            for(int i=0;i<selectedRows.size();i++)
            {
                ListSelectedRow row = selectedRows.get(i);
                // The same status, enable and permission checks as in submitOperate are applied
                // again to every selected row.
                if(!"A".equals(row.getBillStatus())){
                    error.append(String.format(ResManager.loadKDString("日历编码：[%1$s]，只有暂存状态的数据才允许提交。%2$s",
                            "PlanCalendarerList_88", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                    continue;
                }
                DynamicObject obj=BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
                        ENTITY,"id,isfault,enable,status");
                if("0".equals(obj.getString("enable")))
                {
                    error.append(String.format(ResManager.loadKDString("日历编码:[%1$s]，已禁用数据不允许提交。%2$s",
                            "PlanCalendarerList_70", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                    continue;
                }
                int hasPer=PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(),row.getMainOrgId(),
                        getView().getFormShowParameter().getAppId(),ENTITY,"804f6478000000ac");

                if(hasPer==0) error.append(String.format(ResManager.loadKDString("日历编码：[%1$s]，您没有提交权限。%2$s",
                        "PlanCalendarerList_89", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                else
                {
                    //用户已确认替换，默认日历需将同组织原有的默认日历改为非默认
                    if(obj.getBoolean("isfault"))
                    {
                        QFilter idFilter = new QFilter("id", "!=", row.getPrimaryKeyValue());
                        QFilter defaultFilter = new QFilter("isfault", "=", "1");
                        QFilter orgFilter = new QFilter("createorg.id", "=", row.getMainOrgId());
                        QFilter statusFilter =new QFilter("status", "=", "C");
                        QFilter enableFilter = new QFilter("enable", "=", "1");
                        if(QueryServiceHelper.exists(ENTITY, new QFilter[]{idFilter, orgFilter, defaultFilter,statusFilter,enableFilter}))
                        {
                            // Loads exactly the clashing calendars and clears their isfault, so
                            // the submitted row is the only default among them.
                            DynamicObject[] objArr=BusinessDataServiceHelper.load(ENTITY,
                                    "id,enable,isfault",new QFilter[]{idFilter, defaultFilter,statusFilter,orgFilter,enableFilter});
                            for(int j=0;j<objArr.length;j++) objArr[j].set("isfault","0");
                            SaveServiceHelper.save(objArr);
                            success ++;
                            obj.set("status", "C");
                        }else
                        {
                            success ++;
                            obj.set("status", "C");
                        }
                    }else
                    {
                        success ++;
                        obj.set("status", "C");
                    }
                    SaveServiceHelper.save(new DynamicObject[]{obj});
                }
            }
        }else   // 用户选择不替换原有默认日历，存在冲突的默认日历跳过
        {
            for(int i=0;i<selectedRows.size();i++)
            {
                ListSelectedRow row = selectedRows.get(i);
                if(!"A".equals(row.getBillStatus())){
                    error.append(String.format(ResManager.loadKDString("日历编码：[%1$s]，只有暂存状态的数据才允许提交。%2$s",
                            "PlanCalendarerList_88", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                    continue;
                }
                DynamicObject obj=BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
                        ENTITY,"id,isfault,enable,status");

                if("0".equals(obj.getString("enable")))
                {
                    error.append(String.format(ResManager.loadKDString("日历编码:[%1$s]，已禁用数据不允许提交。%2$s",
                            "PlanCalendarerList_70", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                    continue;
                }
                int hasPer=PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(),row.getMainOrgId(),
                        getView().getFormShowParameter().getAppId(),ENTITY,"804f6478000000ac");

                if(hasPer==0) error.append(String.format(ResManager.loadKDString("日历编码：[%1$s]，您没有提交权限。%2$s",
                        "PlanCalendarerList_89", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                else
                {
                    if(obj.getBoolean("isfault"))
                    {
                        QFilter idFilter = new QFilter("id", "!=", row.getPrimaryKeyValue());
                        QFilter defaultFilter = new QFilter("isfault", "=", "1");
                        QFilter orgFilter = new QFilter("createorg.id", "=", row.getMainOrgId());
                        QFilter statusFilter =new QFilter("status", "=", "C");
                        QFilter enableFilter = new QFilter("enable", "=", "1");
                        if(!QueryServiceHelper.exists(ENTITY, new QFilter[]{idFilter, orgFilter, defaultFilter,statusFilter,enableFilter}))
                        {
                            success ++;
                            obj.set("status", "C");
                        }
                        else
                            continue;
                    }else
                    {
                        success ++;
                        obj.set("status", "C");
                    }
                    SaveServiceHelper.save(new DynamicObject[]{obj});
                }
            }
        }
        // Any collected error shows the failure message, even if other rows were saved. The
        // success tip appears only when there are no errors and at least one row was saved.
        if(error.length()>0) this.getView().showMessage(ResManager.loadKDString("提交失败",
                "PlanCalendarerList_69","mmc-mrp-formplugin",new Object[0]),
                error.toString(),MessageTypes.Default);
        else if(flag || success<=0){}
        else this.getView().showSuccessNotification(ResManager.loadKDString("提交成功",
                "PlanCalendarerList_90","mmc-mrp-formplugin",new Object[0]));
    }

    /**
     * Follows the same flow as submitConfirm, but for enabling: rows must be in status "C" and not
     * yet enabled, and each saved row gets enable "1". On Yes, clashing defaults in the org lose
     * isfault first. On No, a clashing default row is skipped without a message.
     */
    private void enableConfirm(MessageBoxClosedEvent messageBoxClosedEvent, ListSelectedRowCollection selectedRows) {
        RequestContext requestContext;
        requestContext = RequestContext.get();
        int success=0;
        boolean flag=false;
        StringBuilder error = new StringBuilder();
        if(messageBoxClosedEvent.getResult()== MessageBoxResult.Yes) {
            for(int i=0;i<selectedRows.size();i++)
            {
                ListSelectedRow row = selectedRows.get(i);
                if(!"C".equals(row.getBillStatus())){
                    error.append(String.format(ResManager.loadKDString("日历编码：[%1$s]，只有已审核的数据才允许启用。%2$s",
                            "PlanCalendarerList_84", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                    continue;
                }
                DynamicObject obj=BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
                        ENTITY,"id,isfault,enable,status");

                if("1".equals(obj.getString("enable")))
                {
                    error.append(String.format(ResManager.loadKDString("日历编码：[%1$s]，已经是启用状态。%2$s",
                            "PlanCalendarerList_85", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                    continue;
                }
                int hasPer=PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(),row.getMainOrgId(),
                        getView().getFormShowParameter().getAppId(),ENTITY,"4730fc5d000000ac");

                if(hasPer==0) error.append(String.format(ResManager.loadKDString("日历编码：[%1$s]，您没有启用权限。%2$s",
                        "PlanCalendarerList_86", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                else
                {
                    //用户已确认替换，默认日历需将同组织原有的默认日历改为非默认
                    if(obj.getBoolean("isfault"))
                    {
                        QFilter idFilter = new QFilter("id", "!=", row.getPrimaryKeyValue());
                        QFilter defaultFilter = new QFilter("isfault", "=", "1");
                        QFilter orgFilter = new QFilter("createorg.id", "=", row.getMainOrgId());
                        QFilter statusFilter =new QFilter("status", "=", "C");
                        QFilter enableFilter = new QFilter("enable", "=", "1");
                        if(QueryServiceHelper.exists(ENTITY, new QFilter[]{idFilter, orgFilter, defaultFilter,statusFilter,enableFilter}))
                        {
                            DynamicObject[] objArr=BusinessDataServiceHelper.load(ENTITY,
                                    "id,enable,isfault",new QFilter[]{idFilter, defaultFilter,statusFilter,orgFilter,enableFilter});
                            // Clears isfault on the clashing calendars, leaving the newly enabled
                            // row as the default among them.
                            for(int j=0;j<objArr.length;j++) objArr[j].set("isfault","0");
                            SaveServiceHelper.save(objArr);
                            success ++;
                            obj.set("enable", "1");
                        }else
                        {
                            success ++;
                            obj.set("enable", "1");
                        }
                    }else
                    {
                        success ++;
                        obj.set("enable", "1");
                    }
                    SaveServiceHelper.save(new DynamicObject[]{obj});
                }
            }
        }else   // 用户选择不替换原有默认日历，存在冲突的默认日历跳过
        {
            for(int i=0;i<selectedRows.size();i++)
            {
                ListSelectedRow row = selectedRows.get(i);
                if(!"C".equals(row.getBillStatus())){
                    error.append(String.format(ResManager.loadKDString("日历编码：[%1$s]，只有已审核的数据才允许启用。%2$s",
                            "PlanCalendarerList_84", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                    continue;
                }
                DynamicObject obj=BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
                        ENTITY,"id,isfault,enable,status");

                if("1".equals(obj.getString("enable")))
                {
                    error.append(String.format(ResManager.loadKDString("日历编码：[%1$s]，已经是启用状态。%2$s",
                            "PlanCalendarerList_85", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                    continue;
                }
                int hasPer=PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(),row.getMainOrgId(),
                        getView().getFormShowParameter().getAppId(),ENTITY,"4730fc5d000000ac");

                if(hasPer==0) error.append(String.format(ResManager.loadKDString("日历编码：[%1$s]，您没有启用权限。%2$s",
                        "PlanCalendarerList_86", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                else
                {
                    if(obj.getBoolean("isfault"))
                    {
                        QFilter idFilter = new QFilter("id", "!=", row.getPrimaryKeyValue());
                        QFilter defaultFilter = new QFilter("isfault", "=", "1");
                        QFilter orgFilter = new QFilter("createorg.id", "=", row.getMainOrgId());
                        QFilter statusFilter =new QFilter("status", "=", "C");
                        QFilter enableFilter = new QFilter("enable", "=", "1");
                        if(!QueryServiceHelper.exists(ENTITY, new QFilter[]{idFilter, orgFilter, defaultFilter,statusFilter,enableFilter}))
                        {
                            success ++;
                            obj.set("enable", "1");
                        }
                        else
                            continue;
                    }else
                    {
                        success ++;
                        obj.set("enable", "1");
                    }
                    SaveServiceHelper.save(new DynamicObject[]{obj});
                }
            }
        }
        if(error.length()>0) this.getView().showMessage(ResManager.loadKDString("启用失败",
                "PlanCalendarerList_74","mmc-mrp-formplugin",new Object[0]),
                error.toString(),MessageTypes.Default);
        else if(flag || success<=0){}
        else this.getView().showSuccessNotification(ResManager.loadKDString("启用成功",
                "PlanCalendarerList_87","mmc-mrp-formplugin",new Object[0]));
    }

    /**
     * Runs only after Yes to the default prompt. Each audited, enabled row the user may change
     * gets isfault "1". Before that row is saved, the other audited, enabled calendars of its org
     * with isfault set are loaded, cleared and saved.
     */
    private void defaultConfirm(ListSelectedRowCollection selectedRows) {
        RequestContext requestContext;
        requestContext = RequestContext.get();
        int success=0;
        boolean flag=false;
        StringBuilder error = new StringBuilder();
        for(int i=0;i<selectedRows.size();i++)
        {
            ListSelectedRow row = selectedRows.get(i);
            if(!"C".equals(row.getBillStatus())){
                error.append(String.format(ResManager.loadKDString(
                        "日历编码：[%1$s]，只有已审核的数据才允许设置默认日历。%2$s",
                        "PlanCalendarerList_78", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                continue;
            }
            QFilter idFilter = new QFilter("id", "=", row.getPrimaryKeyValue());
            QFilter defaultFilter = new QFilter("isfault", "=", "1");
            DynamicObject obj=BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),ENTITY);
            if("0".equals(obj.getString("enable")))
            {
                error.append(String.format(ResManager.loadKDString("日历编码：[%1$s]，已禁用，不允许设置默认日历。%2$s",
                        "PlanCalendarerList_81", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
            }else
            {
                int hasPer=PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(),row.getMainOrgId(),
                        getView().getFormShowParameter().getAppId(),ENTITY,"0=O4NDUXIQPR");

                if(hasPer==0) error.append(String.format(ResManager.loadKDString("日历编码：[%1$s]，您没有设置默认日历权限。%2$s",
                        "PlanCalendarerList_80", "mmc-mrp-formplugin",new Object[0]),row.getNumber(),"\n"));
                else
                {
                    obj.set("isfault","1");
                    //获取到数据后，需要将原有默认的改成非默认
                    QFilter orgFilter = new QFilter("createorg.id", "=", row.getMainOrgId());

                    idFilter = new QFilter("id", "!=", row.getPrimaryKeyValue());
                    QFilter statusFilter =new QFilter("status", "=", "C");
                    // The existence test uses only org and isfault, so it can match this row
                    // itself or unaudited calendars. The load that follows narrows to other
                    // audited, enabled calendars and may return none.
                    QFilter enableFilter = new QFilter("enable", "=", "1");
                    //还需要判断创建组织下是否存在其他默认的，有，改为非默认
                    if(QueryServiceHelper.exists(ENTITY, new QFilter[]{orgFilter, defaultFilter}))
                    {
                        DynamicObject[] objArr=BusinessDataServiceHelper.load(ENTITY,
                                "id,isfault",new QFilter[]{idFilter, orgFilter,defaultFilter,
                                        statusFilter,enableFilter});
                        for(int j=0;j<objArr.length;j++) objArr[j].set("isfault","0");
                        SaveServiceHelper.save(objArr);
                    }
                    // success counts the rows saved as default and decides whether the success tip
                    // is shown.
                    success ++;
                    SaveServiceHelper.save(new DynamicObject[]{obj});
                }
            }
        }
        if(error.length()>0) this.getView().showMessage(ResManager.loadKDString("默认日历设置失败",
                "PlanCalendarerList_79","mmc-mrp-formplugin",new Object[0]),
                error.toString(),MessageTypes.Default);
        else if(flag || success<=0){}
        else this.getView().showSuccessNotification(ResManager.loadKDString("默认日历设置成功。",
                "PlanCalendarerList_62","mmc-mrp-formplugin",new Object[0]));
    }

    /**
     * Shows the right-hand panels and the work calendar only when exactly one row is selected;
     * zero or several rows hide them.
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        BillList bill = (BillList)evt.getSource();
        // The focused row's key is used as the calendar id, not the selection list itself.
        Long id = (Long)bill.getFocusRowPkId();
        // 未选中或选中多行时，隐藏右侧面板
        if(evt.getNewRows().size() == 0){
            this.getView().setVisible(false, "flexpanelap1","flexpanelap11");
            return;
        }
        if(evt.getNewRows().size() > 1){
            this.getView().setVisible(false, "flexpanelap1","flexpanelap11");
            return;
        }
        this.getView().setVisible(true, "flexpanelap1","flexpanelap11");

        // 只选一个时显示当前日历所在的时间段的工作日历。
        DynamicObject dyObj = null;
        // A calendar deleted since the list was loaded makes loadSingle throw. The error tip is
        // then shown and the panels stay visible.
        try {
            dyObj = BusinessDataServiceHelper.loadSingle(id,ENTITY);
        } catch (Exception e) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了",
                    "PlanCalendarerList_65","mmc-mrp-formplugin",new Object[0]));
            return;
        }
        // The cached "<pk>calendar" value is what getFocusId falls back to when no row is focused.
        // The calendar is then drawn at its first valid year, expiringyearfrom.
        this.getPageCache().put("calendar", bill.getFocusRowPkId()+"calendar");
        // 获取加载工作日历的年份
        int year = dyObj.getInt("expiringyearfrom");
        // 加载当前年的工作日历
        this.loadCalendarData(year,id.toString());
    }


    /**
     * 获取当前人员所有有权限的组织
     */
    private List<Map<String, String>> getAllPermissionOrgs(String orgViewType) {
        // Uses the same permission lookup as setOrgFilter, but here the permitted-org restriction
        // goes into the query itself. rebuildPermissionOrgTree then turns the rows into tree maps.
        RequestContext requestContext = RequestContext.get();
        //获取所有有权限使用的组织
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(requestContext.getCurrUserId(), getView().getFormShowParameter().getAppId(),
                ENTITY, "47150e89000000ac");

        //过滤出有权限的组织
        QFilter filterTreetype = new QFilter("view", "=", PlanViewOrgHelper.PLAN_VIEW_ID);
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter filterOrg = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
            filterTreetype = filterTreetype.and(filterOrg);
        }
        // Frozen nodes are left out: isfreeze must be "0" or empty.
        QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
        QFilter freezeFilter1 = new QFilter("isfreeze", "is null", null);
        freezeFilter = freezeFilter.or(freezeFilter1);
        QFilter[] filterOrgs = new QFilter[]{filterTreetype, freezeFilter};
        return rebuildPermissionOrgTree(filterOrgs);
    }

    /**
     * 根据过滤条件构建组织树
     */
    public static List<Map<String, String>> rebuildPermissionOrgTree(QFilter[] filters) {
        // Builds a flat list of org maps with the keys id, number, name, longnumber, parentId and
        // isleaf from the org structure rows that match the filters. Null filters or no rows give
        // an empty list. Rows are ordered by level, so a parent is normally registered before its
        // children.
        if (filters == null) {
            return new ArrayList<>(0);
        }

        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", "id, org.id org, org.number number,org.name name,longnumber,parent", filters, "level");
        if (orgCol.isEmpty()) {
            return new ArrayList<>(0);
        }

        List<Map<String, String>> treeList = new ArrayList<>(1);
        // Maps each longnumber to its org map, so a child can find its parent by longnumber.
        Map<String, Map<String, String>> orgLongToOrg = new HashMap<>(1);
        // Holds the longnumbers of orgs with no parent in the result; they are re-parented when
        // there is more than one.
        List<String> rootList = new ArrayList<>();
        // Holds the longnumbers of orgs known to have at least one child in the result.
        Set<String> hasChildList = new HashSet<>();

        List<String> idList = new ArrayList<>(); // 用于过滤掉相同Id情况
        Iterator<DynamicObject> localIterator = orgCol.iterator();
        while (localIterator.hasNext()) {
            DynamicObject orgView = localIterator.next();
            // Rows without an org name are skipped entirely.
            if(orgView.getString("name") == null || "".equals(orgView.getString("name"))) continue;  // 过滤组织名称为空的组织

            // An org that appears in several structure rows keeps only its first, lowest-level
            // row.
            if(idList.contains(orgView.getString("org"))) continue;
            else idList.add(orgView.getString("org"));
            String longnumber = orgView.getString("longnumber");
            Map<String, String> org = new HashMap<>();
            org.put("id", orgView.getString("org"));
            org.put("number", orgView.getString("number"));
            org.put("name", orgView.getString("name"));
            org.put("longnumber", longnumber);
            org.put("parentId", orgView.getString("parent"));
            // Every org starts as a leaf and becomes a non-leaf when a child is found.
            org.put("isleaf", "1");
            // The platform's root org always goes into rootList, whatever parent value its row
            // carries.
            if (OrgUnitServiceHelper.getRootOrgId() == orgView.getLong("org")) {
                rootList.add(longnumber);
            } else {
                // The parent's longnumber is the part before the last "!"; for example, "A!B!C"
                // gives "A!B".
                String parentLongnumber = StringUtils.substringBeforeLast(longnumber, "!");
                Map<String, String> parent = orgLongToOrg.get(parentLongnumber);
                // When the parent did not come back, for example because of the permission filter,
                // the org becomes a root of its own.
                if (parent == null) {
                    rootList.add(longnumber);
                } else {
                    parent.put("isleaf", "0");
                    hasChildList.add(parentLongnumber);
                }
            }

            treeList.add(org);
            orgLongToOrg.put(longnumber, org);

        }

        // With more than one root, an all-orgs entry with id 9999999999999 and parentId "0" is
        // appended, and every root is hung under it. A single root is left as it is.
        if (rootList.size() > 1) {
            Map<String, String> orgRoot = new HashMap<>();
            orgRoot.put("id", "9999999999999");
            orgRoot.put("number", "0");
            orgRoot.put("name", ResManager.loadKDString("全部","PlanCalendarerList_64",
                    "mmc-mrp-formplugin",new Object[0]));
            orgRoot.put("longnumber", "0");
            orgRoot.put("parentId", "0");
            orgRoot.put("isleaf", "0");
            treeList.add(orgRoot);
            for (String longnumber : rootList) {
                Map<String, String> org = orgLongToOrg.get(longnumber);
                if (org != null) {
                    org.put("parentId", "9999999999999");
                    // Each root's isleaf is set from hasChildList.
                    if(hasChildList.contains(longnumber))
                        org.put("isleaf", "0");
                    else
                        org.put("isleaf", "1");
                }
            }
        }

        // Insertion order is kept, so the all-orgs entry, when present, comes last.
        return treeList;
    }

}
