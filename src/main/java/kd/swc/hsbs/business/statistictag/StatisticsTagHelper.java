package kd.swc.hsbs.business.statistictag;

import kd.bos.orm.query.QFilter;

/**
 * Rules for statistics tags (entity hsbs_statisticstag).
 */
public class StatisticsTagHelper {

    /** Items are classed under tags of the last level only: the leaf tags. */
    public static QFilter getTagLevelFilterForStatisticTag() {
        return new QFilter("isleaf", "=", Boolean.TRUE);
    }
}
