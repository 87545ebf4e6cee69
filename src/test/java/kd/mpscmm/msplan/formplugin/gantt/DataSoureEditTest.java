/*
 * Exercises the Gantt data source edit form msplan_gantt_source opened on GS-1. It checks which
 * entry cells are locked per row, the row rules for task types, default views, view aliases,
 * labels and columns, and the pickers that write keys and display names back. It also covers the
 * entity F7 filters and the sync dialog that copies chosen entries into other data sources. Each
 * test reloads gantt-datasync-data.json and opens GS-1, and later host.run calls continue on the
 * same page, so values set earlier in a test hold in later scripts.
 */
package kd.mpscmm.msplan.formplugin.gantt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

class DataSoureEditTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run("load src/test/resources/gantt-datasync-data.json\nopen msplan_gantt_source pk=GS-1");
    }

    @Test
    void openLocksCellsAndShowsFieldNames() {
        // "locked <entry>" prints the locked fields of each row, with "-" for a row where nothing
        // is locked.
        String out = host.run("locked entityselect\nlocked crosscontententry\nlocked qfiledentryentity\nentry crosscontententry labeldesc\n"
                + "entry filedentryentity entryfieldname\nentry crosscontententry cviewalias");
        assertTrue(out.contains("> locked entityselect\n  [0] entity\n  [1] -"), out);
        assertTrue(out.contains("> locked crosscontententry\n  [0] customimpl\n  [1] labeldesc labelconnector"), out);
        assertTrue(out.contains("> locked qfiledentryentity\n  [0] hidecol\n  [1] -\n  [2] requireditem hidecol"), out);
        assertTrue(out.contains("labeldesc=billno,订单数量") && out.contains("entryfieldname=entryentity.子件物料") && out.contains("cviewalias=仓库视图"), out);
    }

    @Test
    void rowRulesOfViewsLabelsAndQuickDefine() {
        // On row 1 a second task business type and a second default view are refused with tips,
        // and a duplicate view alias gives an error; row 1 keeps defaultview false and the last
        // accepted alias.
        String out = host.run("set gantttype B row=1\nset defaultview true row=1\nset mviewalias 任务视图 row=1\nset mviewalias 仓库新视图 row=1\n"
                + "entry entityselect gantttype entity defaultview mviewalias");
        assertTrue(out.contains("[tip] 只允许设置一个任务业务类型。") && out.contains("[tip] 只允许设置一个初始显示。")
                && out.contains("[error] 视图方案别名不能重复。"), out);
        assertTrue(out.contains("[1] defaultview=false mviewalias=仓库新视图 gantttype=B entity=bd_warehouse"), out);
        // Changing label type and kind clears labeldesc and customimpl, and row 0 gets format %;
        // the locked cells then swap, so row 0 locks the description fields and row 1 locks
        // customimpl.
        out = host.run("set labeltype 2 row=0\nset labelkind 1 row=1\nset labelkind 2 row=0\nentry crosscontententry labelformat customimpl labeldesc\nlocked crosscontententry");
        assertTrue(out.contains("[0] labeldesc=null labelformat=% customimpl=null\n  [1] labeldesc=null labelformat=null customimpl=null"), out);
        assertTrue(out.contains("[0] labeldesc labelconnector labelformat\n  [1] customimpl"), out);
        // hidecol stays false on all three rows even after setting it on row 1, and clearing
        // groupfielddesc also clears groupfield.
        out = host.run("set hidecol true row=1\nset requireditem true row=1\nentry qfiledentryentity hidecol\nset groupfielddesc null row=0\nentry entityselect groupfield");
        assertTrue(out.contains("[0] hidecol=false\n  [1] hidecol=false\n  [2] hidecol=false") && out.contains("[0] groupfield=null"), out);
    }

    @Test
    void pickersWriteKeysAndNamesBack() {
        // params prints the fields the start date picker offers; orderqty is not among them. Each
        // picker writes both the key and the display name, e.g. availabledate and
        // 单据头.availabledate.
        String out = host.run("click groupfielddesc row=0\nreturn entryentity.entrymaterial\nclick startdatefileddesc row=0\nparams\nreturn availabledate\n"
                + "entry entityselect groupfield groupfielddesc\nentry crossset startdatefiled startdatefileddesc");
        assertTrue(out.contains("fields = [orderdate 单据头.orderdate, startdate") && !out.contains("orderqty 单据头.订单数量"), out);
        assertTrue(out.contains("[0] groupfield=entryentity.entrymaterial groupfielddesc=entryentity.子件物料"), out);
        assertTrue(out.contains("[0] startdatefileddesc=单据头.availabledate startdatefiled=availabledate"), out);
        // The label picker returns a JSON array, and the key, name, type and format of the items
        // are each joined by commas in the same order, with null where an item has no format.
        out = host.run("click labeldesc row=0\nreturn [{\\\"fkey\\\":\\\"billno\\\",\\\"fname\\\":\\\"单据编号\\\",\\\"labeltype\\\":\\\"1\\\"},"
                + "{\\\"fkey\\\":\\\"orderqty\\\",\\\"fname\\\":\\\"订单数量\\\",\\\"labeltype\\\":\\\"2\\\",\\\"labelformat\\\":\\\"%\\\"}]\n"
                + "entry crosscontententry labelflag labeldesc lbltype lblformat");
        assertTrue(out.contains("[0] labeldesc=单据编号,订单数量 labelflag=billno,orderqty lbltype=1,2 lblformat=null,%"), out);
        // The filter picker's result is stored as readable text in filtertext; after row 1's
        // entity is cleared, opening the filter picker there throws a KDBizException.
        out = host.run("click filtertext row=0\nreturn \"filterString={\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"orderqty\\\",\\\"compareType\\\":\\\">\\\","
                + "\\\"value\\\":[{\\\"value\\\":\\\"10\\\"}],\\\"logic\\\":\\\"1\\\"},{\\\"fieldName\\\":\\\"billno\\\",\\\"compareType\\\":\\\"=\\\","
                + "\\\"value\\\":[{\\\"value\\\":\\\"P1\\\"}]}]}\" number=mrp_planorder\nentry entityselect filtertext\nset entity null row=1\nclick filtertext row=1");
        assertTrue(out.contains("[0] filtertext=订单数量 > 10 或者 billno = P1") && out.contains("KDBizException: 任务实体为空,请先给实体赋值。"), out);
        // The colour picker fills colour row 1 next to the existing #ff0000, the icon picker
        // writes the icon value, and the view picker writes both alias and id into row 1.
        out = host.run("click colorvalue row=1\nreturn #00ff00\nclick iconurl row=0\nreturn value=icon-star\ncell crosscontententry cviewalias 1\n"
                + "click cviewalias row=1\nreturn viewalias=任务视图 viewid=900001\nentry crossiconset iconurl\nentry crosscontententry cviewid cviewalias");
        assertTrue(out.contains("[colorentryentity] colours color[0]=#ff0000, color[1]=#00ff00") && out.contains("[0] iconurl=icon-star"), out);
        assertTrue(out.contains("[1] cviewalias=任务视图 cviewid=900001"), out);
        // The highlight colour becomes buttonap's background, and clearing the field sets it back
        // to #ffffff.
        out = host.run("click highcolorvalue\nreturn #123456\nset highcolorvalue null");
        assertTrue(out.contains("[buttonap] {bc=#123456}") && out.contains("[buttonap] {bc=#ffffff}"), out);
    }

    @Test
    void entityChoicesFollowTheTaskEntityAndLayout() {
        // childentityflag offers two entities; the centity F7 offers mrp_planorder on row 0 and
        // nothing on row 1; a new crossset row gets crossentity mrp_planorder; and switching tabs
        // sets the range header.
        String out = host.run("f7 childentityflag\ncell entityselect gantttype 0\naddrow entitycondition\nf7 centity row=0\nf7 centity row=1\n"
                + "addrow crossset\nentry crossset crossentity\ntab tabap tabpageap2");
        assertTrue(out.contains("  candidates: bd_warehouse, mrp_planorder\n> cell"), out);
        assertTrue(out.contains("  candidates: mrp_planorder\n> f7 centity row=1") && out.contains("  candidates: (none)"), out);
        assertTrue(out.contains("[1] crossentity=mrp_planorder") && out.contains("controlrangetwo header = 仓库(资源)"), out);
        // Choosing layout msplan_ds_settings adds a required entity field, and choosing the task
        // entity bd_material writes it into row 0.
        out = host.run("f7 entitylayout msplan_ds_settings\nentry qfiledentryentity fieldflag requireditem\nlocked qfiledentryentity\n"
                + "f7 taskentity bd_material\nentry entityselect entity");
        assertTrue(out.contains("fieldflag=entity requireditem=true") && out.contains("[0] entity=bd_material\n  [1] entity=bd_warehouse"), out);
        // On a new bill, adding a cross row is cancelled with a tip because no task entity is set,
        // so crossset stays empty.
        out = host.run("op new\nitem tabpageap3 crossnewentry\nentry crossset");
        assertTrue(out.contains("[tip] 请先设置任务实体。") && out.contains("click of crossnewentry cancelled") && out.contains("(0 rows)"), out);
    }

    @Test
    void entityF7ListPageRunsItsCustomPluginThatHidesTheTree() {
        // The left panel is hidden only on the list opened from the crossentity F7, not when the
        // bos_entityobject list is opened directly.
        String out = host.run("f7 crossentity row=0\nviews\nlist bos_entityobject");
        assertTrue(out.contains("> f7 crossentity row=0\n  [splitcontainerap] left panel hidden\n  candidates: mrp_planorder\n"
                + "> views\n  msplan_gantt_source (BaseView page"), out);
        assertFalse(out.split("> list")[1].contains("panel hidden"), out);
    }

    @Test
    void openWithoutAFieldListKeepsTheStoredFieldNames() {
        // GS-4 and GS-5 have no field list, so the stored descriptions are shown as they are and
        // no NullPointerException occurs.
        String out = host.run("open msplan_gantt_source pk=GS-4\nentry entityselect ttimefielddesc\nopen msplan_gantt_source pk=GS-5\nentry subentryentity tofilterflagdesc");
        assertFalse(out.contains("NullPointerException"), out);
        assertTrue(out.contains("[0] ttimefielddesc=startdate") && out.contains("[0] tofilterflagdesc=billno"), out);
    }

    @Test
    void syncCopiesTheChosenEntriesIntoOtherDataSources() {
        // OK is refused first with no data source chosen and then with no tab ticked; once
        // crossset is ticked and confirmed, the dialog closes and reports success.
        String out = host.run("item synchrosource\nclick btnok\nf7 datasource GS-2,GS-3\nclick btnok\nset crossset true\nclick btnok\nconfirm ok");
        assertTrue(out.contains("[tip] 请先选择需要同步的数据源。") && out.contains("[tip] 请先选择需要同步的数据源页签。"), out);
        assertTrue(out.contains("closed msplan_syncdatasource") && out.contains("[success] 同步成功。"), out);
        out = host.run("open msplan_gantt_source pk=GS-2\nentry crossset startdatefiled\nentry crosscontententry labeldesc\n"
                + "open msplan_gantt_source pk=GS-3\nentry crossset startdatefiled\nentry crosscontententry labelflag");
        // The labeldesc check expects a single crosscontententry row holding billno.
        assertTrue(out.contains("[0] labeldesc=billno\n  (1 rows)"), out);
        // The labelflag check expects two crosscontententry rows: the first holds billno,orderqty
        // and the second is empty.
        assertTrue(out.contains("[0] labelflag=billno,orderqty\n  [1] labelflag=null\n  (2 rows)"), out);
    }

    @Test
    void syncOfHighlightAndColoursCopiesTheColoursAndLeavesTheOwnRows() {
        // The colour row ids of GS-1 are recorded before the sync, to show that syncing and saving
        // leave the source rows unchanged.
        String ids = host.run("query msplan_gantt_source colorentryentity.id number=GS-1");
        String out = host.run("item synchrosource\nf7 datasource GS-2\nset highlightgroupentry true\nset colorentryentity true\nclick btnok\nconfirm ok\n"
                + "op save\nquery msplan_gantt_source colorentryentity.id number=GS-1\nopen msplan_gantt_source pk=GS-2\nentry colorentryentity colorvalue remark");
        // substring from the first newline drops the echoed command line and keeps only the id
        // rows.
        assertTrue(out.contains(ids.substring(ids.indexOf('\n'))), ids + out);
        // GS-2 receives the #ff0000 row and keeps its own row with no colour.
        assertTrue(out.contains("[0] colorvalue=#ff0000 remark=已审核\n  [1] colorvalue=null remark=其它\n  (2 rows)"), out);
    }

    @Test
    void aDeletedColourRowIsAChangeAskedAboutOnClose() {
        // Deleting a colour row counts as a change, so close asks before leaving and names the
        // colour entry.
        String out = host.run("delrow colorentryentity 0\nclose");
        assertTrue(out.endsWith("> close\n  [confirm YesNo] 检测到您有更改内容，是否不保存直接退出？ 颜色设置\n"), out);
    }
}
