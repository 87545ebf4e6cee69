// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.list;

import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;

public interface IListPlugin extends IFormPlugin {
    default void setFilter(SetFilterEvent e) {
    }

    default void beforeShowBill(kd.bos.list.events.BeforeShowBillFormEvent e) {
    }

    default void filterContainerInit(FilterContainerInitArgs args) {
    }

    default void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    default void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
    }

    default void listColumnCompareTypesSet(kd.bos.form.events.ListColumnCompareTypesSetEvent args) {
    }

    default void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
    }

    default void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }

    default void afterExportFile(ExportFileEvent e) {
    }

    default void billListHyperLinkClick(kd.bos.form.events.HyperLinkClickArgs args) {
    }
}
