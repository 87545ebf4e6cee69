// Stand-in host: the open views (pages) of the one user, by page id, and where what a user would see is printed.
package kd.bos.standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Session {
    public static PrintStream out = System.out;
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final java.util.Set<String> UNANNOUNCED = new java.util.HashSet<>();
    private static final List<Runnable> LATER = new ArrayList<>();
    private static int pages;

    private Session() {
    }

    public static void print(String line) {
        out.println(line);
    }

    /** Opens a form, a bill, a base-data form or a list as its parameter says; the new view is the current one. */
    public static FormView open(FormShowParameter p) {
        return open(p, true);
    }

    /** Opens a page; one not announced (an F7's list, of which the user sees the candidates) opens and closes unprinted. */
    public static FormView open(FormShowParameter p, boolean announce) {
        FormView view;
        if (p instanceof ListShowParameter && (!"bos_listf7".equals(p.getFormId()) || ((ListShowParameter) p).isLookUp())) {
            view = new ListView((ListShowParameter) p, Meta.form(((ListShowParameter) p).getBillFormId()));
        } else {
            FormMeta meta = Meta.form(p.getFormId());
            view = "bill".equals(meta.kind) ? new BillView(p, meta) : "basedata".equals(meta.kind) ? new BaseView(p, meta)
                    : "report".equals(meta.kind) ? new kd.bos.mvc.report.ReportView(p, meta) : new FormView(p, meta);
        }
        p.setPageId("page" + (++pages));
        VIEWS.put(p.getPageId(), view);
        if (announce) {
            print("opened " + view);
        } else {
            UNANNOUNCED.add(p.getPageId());
        }
        view.open();
        if (announce && p.getCaption() != null) {
            print("  caption: " + p.getCaption());
        }
        return view;
    }

    /** The page comes to the front: it becomes the current one. */
    public static void activate(FormView view) {
        if (VIEWS.remove(view.getPageId()) != null) {
            VIEWS.put(view.getPageId(), view);
            print("activated " + view);
        }
    }

    public static FormView view(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public static void closed(FormView view) {
        VIEWS.remove(view.getPageId());
        if (!UNANNOUNCED.remove(view.getPageId())) {
            print("closed " + view);
        }
    }

    /** The view the user looks at: the last one opened that is still open. */
    public static FormView current() {
        FormView last = null;
        for (FormView v : VIEWS.values()) {
            last = v;
        }
        return last;
    }

    public static List<FormView> views() {
        return new ArrayList<>(VIEWS.values());
    }

    /** A client event raised by code (e.g. a tree click): the client sends it back once the current event has ended. */
    public static void later(Runnable event) {
        LATER.add(event);
    }

    /** The current event has ended: the client sends back the events raised meanwhile, in order (none after a failure). */
    public static void endEvent(boolean failed) {
        while (!LATER.isEmpty()) {
            Runnable event = LATER.remove(0);
            if (!failed) {
                event.run();
            }
        }
    }

    public static void reset() {
        LATER.clear();
        VIEWS.clear();
        UNANNOUNCED.clear();
    }
}
