// Stand-in for the Kingdee Cosmic platform class of this name: data pushed to the client's custom control is shown
// to the user (printed as JSON); the client answers through the host's custom events.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.standin.Session;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        Session.print("  [" + getKey() + "] " + JSON.toJSONString(data));
    }

    public Object getData() {
        return data;
    }
}
