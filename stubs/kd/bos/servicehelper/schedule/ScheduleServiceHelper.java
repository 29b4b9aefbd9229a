// Stand-in for the platform scheduler's service: the next fire times of a Quartz cron between a start and an end.
package kd.bos.servicehelper.schedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ScheduleServiceHelper {
    /** "接下来N次执行时间：t1，t2，…。" for the next fire times from start to end; a KDException for a bad cron. */
    public static String genPlanDesc(String cron, Date start, Date end, int count) {
        CronTriggerImpl trigger = new CronTriggerImpl();
        try {
            trigger.setCronExpression(cron);
        } catch (ParseException | RuntimeException e) {
            throw new KDException(e, new ErrorCode("schedule.cron", "cron表达式错误：" + cron));
        }
        trigger.setStartTime(start);
        if (end != null && end.after(start)) {
            trigger.setEndTime(end);
        }
        List<Date> times = TriggerUtils.computeFireTimes(trigger, null, count);
        if (times.isEmpty()) {
            return "没有执行时间。";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringJoiner joiner = new StringJoiner("，", "接下来" + times.size() + "次执行时间：", "。");
        times.forEach(t -> joiner.add(format.format(t)));
        return joiner.toString();
    }
}
