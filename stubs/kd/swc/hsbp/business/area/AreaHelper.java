// Replacement for the sibling module's area helper: the filter on items usable in a country.
package kd.swc.hsbp.business.area;

import kd.bos.orm.query.QFilter;

public class AreaHelper {
    /** Items of the country, or global items (area type "1"). */
    public static QFilter addAreaFilter(long countryId, String areaType) {
        QFilter filter = new QFilter("country", "=", countryId);
        filter.or(new QFilter("areatype", "=", "1"));
        return filter;
    }
}
