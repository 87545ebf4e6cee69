// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.standin.Session;

/** A control drawn by front-end code: the data handed to it is kept and shown; its events come from the host's "event" command. */
public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        Session.print("  [" + key + "] " + JSON.toJSONString(data));
    }

    public Object getData() {
        return data;
    }
}
