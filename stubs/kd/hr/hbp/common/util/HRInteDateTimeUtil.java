// Replacement for the HR module's date helper (kd.hr.hbp): a date as its field shows it (date fields show yyyy-MM-dd).
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HRInteDateTimeUtil {
    public static String formatDate(String entityNumber, String fieldKey, Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
