package tw.valnolix.bus.util;

/**
 * Text for an arrival estimate. time is in seconds; status 0 means the estimate is valid,
 * 1 not departed yet, 2 the stop is skipped, 3 the last bus has passed, 4 no service today.
 * The short form fits a map marker.
 */
public class TimeText {
    public static String format(int time, int status, boolean isShort) {
        if (status == 2)
            return isShort ? "不停靠" : "交管不停靠";
        if (status == 3)
            return isShort ? "末班駛離" : "末班車已過";
        if (status == 4)
            return isShort ? "未營運" : "今日未營運";
        if (status != 0 || time < 0)
            return isShort ? "未發車" : "尚未發車";
        if (time < 60)
            return "進站中";
        if (time < 180)
            return isShort ? "將到站" : "即將進站";
        return isShort ? (time / 60) + "分" : "約 " + (time / 60) + " 分";
    }
}
