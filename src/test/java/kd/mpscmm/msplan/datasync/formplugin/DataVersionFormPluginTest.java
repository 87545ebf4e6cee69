/*
 * Drives the msplan_ds_version form of version V-1 through Host scripts and checks both the
 * printed output and the stored msplan_ds_data rows. Each script line is a command, such as
 * running an operation, advancing the sync with tick, clicking, or answering a confirm. The tests
 * cover a sync run with progress, stopping it, running it in the background, refusals for versions
 * that may not sync, the active flag across history rows, and the settings selector. The synced
 * helper counts the data rows that belong to history rows of one sync status.
 */
package kd.mpscmm.msplan.datasync.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;

class DataVersionFormPluginTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run("load src/test/resources/gantt-datasync-data.json\nopen msplan_ds_version pk=V-1");
    }

    /**
     * Runs two queries: the first gets the ids of all history rows, across versions, whose
     * syncstatus matches. The second counts the msplan_ds_data rows whose hisentryid is one of
     * them.
     */
    private int synced(String hisStatus) {
        return QueryServiceHelper.query("msplan_ds_data", "id", new QFilter[]{new QFilter("hisentryid", "in",
                QueryServiceHelper.query("msplan_ds_version", "hisentity.id id", new QFilter[]{new QFilter("hisentity.syncstatus", "=", hisStatus)})
                        .stream().map(r -> r.get("id")).toArray())}).size();
    }

    @Test
    void syncRunsOnItsThreadWithProgressAndItsDataIsViewed() {
        // Two ticks reach the middle of the run: progress is 50% and the description names the
        // warehouse step.
        String out = host.run("op executedatasync\ntick 2\nshow progressdesc");
        assertTrue(out.contains("progressbarap: 50%") && out.contains("progressdesc = 正在同步：仓库同步"), out);
        // One more tick finishes the run; closing the progress form then returns to the version.
        out = host.run("tick\nshow progressdesc\nclick btnclose\nentry hisentity syncstatus activestatus\nentry subentryentity datacount");
        assertTrue(out.contains("progressdesc = 数据同步成功。"), out);
        // The finished run is history row 0 with sync status S and active A, and its sub rows hold
        // 3 and 2 records.
        assertTrue(out.contains("[0] syncstatus=S activestatus=A") && out.contains("datacount=3") && out.contains("datacount=2"), out);
        out = host.run("cell subentryentity dataviewer 1");
        assertTrue(out.contains("data={\"number\":\"WH-1\"}") && out.contains("(2 rows)"), out);
        // 3 + 2 records of the one successful run give 5.
        assertEquals(5, synced("S"));
    }

    @Test
    void stoppedRunIsCancelledAndLeavesNoData() {
        // A close while the run starts is cancelled. A close after two ticks asks for
        // confirmation, and ok stops the run.
        String out = host.run("op executedatasync\nclose\ntick 2\nclose\nconfirm ok\nentry hisentity syncstatus activestatus\nentry subentryentity datacount");
        assertTrue(out.contains("close\n  closing cancelled") && out.contains("确认终止执行？"), out);
        // A stopped run is marked C and D with a count of 0, and none of the 3 records is kept.
        assertTrue(out.contains("[0] syncstatus=C activestatus=D") && out.contains("datacount=0") && !out.contains("datacount=3"), out);
        assertEquals(0, synced("C"));
        // A new run after a stopped one succeeds as history row 1.
        out = host.run("op executedatasync\ntick 3\nclick btnclose\nentry hisentity syncstatus activestatus");
        assertTrue(out.contains("[1] syncstatus=S activestatus=A"), out);
    }

    @Test
    void runInBackgroundEndsWithANoticeThatOpensTheVersion() {
        // Minimising and confirming moves the run to the background; wait lets it end, and the
        // notice opens the version again.
        String out = host.run("op executedatasync\ntick\nclick btnmin\nconfirm ok\nwait\ntick\nentry hisentity syncstatus activestatus\nnotice");
        assertTrue(out.contains("[background] 数据版本同步 runs in background") && out.contains("[background] 数据版本同步 ended: COMPLETED"), out);
        // The version's own progress bar shows 100% once the background run has completed.
        assertTrue(out.contains("msplan_ds_version progressbarap: 100%") && out.contains("[0] syncstatus=S activestatus=A"), out);
        assertTrue(out.contains("> notice\nopened msplan_ds_version"), out);
    }

    @Test
    void disabledLockedOrAuditedVersionsAreRefused() {
        // V-2 is refused with a tip before any progress form is opened.
        String out = host.run("open msplan_ds_version pk=V-2\nop executedatasync");
        assertTrue(out.contains("[tip] 使用状态不为启用，不允许同步。") && !out.contains("msplan_taskprogress"), out);
        String id = String.valueOf(QueryServiceHelper.queryOne("msplan_ds_version", "id", new QFilter[]{new QFilter("number", "=", "V-1")}).get("id"));
        // A cache entry keyed by the version id plus "_lock" in the MMC-DATASYNC cache makes the
        // next sync fail with message 10000.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MMC-DATASYNC").put(id + "_lock", "1");
        out = host.run("close\nop executedatasync");
        assertTrue(out.contains("[message] 10000:版本被锁定，请释放版本锁后进行数据同步。"), out);
        // V-3 is audited, so clearing synced data is cancelled with a tip.
        out = host.run("open msplan_ds_version pk=V-3\nop clearsyncdatas\nop activatestatus");
        assertTrue(out.contains("[tip] 数据已审核，不允许操作。\n  operation clearsyncdatas cancelled"), out);
    }

    @Test
    void clearingTheActiveRecordLeavesOneActiveAndActivatingMovesIt() {
        // Three successful runs give history rows 0 to 2, each with its own data.
        host.run("op executedatasync\ntick 3\nclick btnclose\nop executedatasync\ntick 3\nclick btnclose\nop executedatasync\ntick 3\nclick btnclose");
        // Activating row 1 leaves it the only A row, with the others B.
        String out = host.run("cell hisentity syncstatus 1\nop activatestatus\nentry hisentity activestatus");
        assertTrue(out.contains("[0] activestatus=B\n  [1] activestatus=A\n  [2] activestatus=B"), out);
        // Clearing the active row 1 marks it D and makes row 0 active, so one active row remains.
        out = host.run("cell hisentity syncstatus 1\nop clearsyncdatas\nwait\nentry hisentity activestatus");
        assertTrue(out.contains("[0] activestatus=A\n  [1] activestatus=D\n  [2] activestatus=B"), out);
        // Once row 2 is cleared too, activating the cleared row 1 is refused and the flags stay as
        // they were.
        out = host.run("cell hisentity syncstatus 2\nop clearsyncdatas\nwait\ncell hisentity syncstatus 1\nop activatestatus\nentry hisentity activestatus");
        assertTrue(out.contains("[message] 历史数据已被清空，不允许进行激活。") && out.contains("[0] activestatus=A\n  [1] activestatus=D\n  [2] activestatus=D"), out);
        // A cleared row's data viewer is hidden, while a kept row's opens the msplan_ds_rpt
        // report.
        out = host.run("cell hisentity syncstatus 2\ncell subentryentity dataviewer 0\ncell hisentity syncstatus 0\ncell subentryentity dataviewer 0");
        assertTrue(out.contains("Operation dataviewer is hidden on row 0") && out.contains("opened msplan_ds_rpt"), out);
        // Of the 15 records from three runs, the two cleared rows lose theirs, leaving the 5 of
        // row 0.
        assertEquals(5, synced("S"));
    }

    @Test
    void settingsFollowTheSelectorAndACopyHasNoHistory() {
        // The selector offers DS-MAT and DS-WH, and picking DS-WH fills a single settings row.
        String out = host.run("op showdatasyncselector\nf7 datasyncselector DS-WH\nentry entryentity settings\nclose\nconfirm no");
        assertTrue(out.contains("candidates: DS-MAT, DS-WH") && out.contains("[0] settings=DS-WH\n  (1 rows)"), out);
        // the pick and, after saving, the deleted row are changes the user is asked about on close
        assertTrue(out.contains("> close\n  [confirm YesNo] 检测到您有更改内容，是否不保存直接退出？"), out);
        // A run after saving copies the setting into the history sub rows. Deleting the settings
        // row empties the selector. A copy keeps no history rows and cannot be saved without a
        // number.
        out = host.run("op save\nop executedatasync\ntick 2\nclick btnclose\nentry subentryentity hissettings\ncell entryentity settings 0\nop deleteentry\nshow datasyncselector\nclose\nconfirm no\nop save\nop copy\nentry hisentity\nop save");
        assertTrue(out.contains("[0] hissettings=DS-WH\n  (1 rows)") && out.contains("datasyncselector = 0 rows\n> close\n  [confirm YesNo] 检测到您有更改内容"), out);
        assertTrue(out.endsWith("> entry hisentity\n  (0 rows)\n> op save\n  [error] 请填写“编号”。\n  operation save failed\n"), out);
    }
}
