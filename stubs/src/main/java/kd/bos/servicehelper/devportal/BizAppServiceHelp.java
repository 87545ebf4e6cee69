// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.servicehelper.devportal;

import kd.bos.standin.Meta;

public class BizAppServiceHelp {
    /** The application a form belongs to, as its metadata says. */
    public static String getAppIdByFormNum(String formNumber) {
        return Meta.form(formNumber).app;
    }
}
