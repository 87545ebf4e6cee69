// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.servicehelper.inte;

import java.util.List;

import kd.bos.entity.EnabledLang;

public class InteServiceHelper {
    /** The enabled languages: the stand-in has Chinese (simplified) only. */
    public static List<EnabledLang> getEnabledLang() {
        return List.of(new EnabledLang("zh_CN"));
    }
}
