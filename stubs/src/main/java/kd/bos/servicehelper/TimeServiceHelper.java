// Stand-in for the Kingdee Cosmic platform class of this name: the server's clock.
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }

    public static Long getTimeStamp() {
        return System.currentTimeMillis();
    }

    public static String formatUserNow(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }
}
