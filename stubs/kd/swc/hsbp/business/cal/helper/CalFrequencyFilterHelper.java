// Replacement for the sibling module's pay-frequency filter helper (kd.swc.hsbp): the frequency pick list offers general
// frequencies (area type "1") and, for a country, that country's local ones.
package kd.swc.hsbp.business.cal.helper;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.bos.orm.query.QFilter;

public class CalFrequencyFilterHelper {
    /** countryId 0 offers the general frequencies only. */
    public static void setCalFrequencyFilter(BeforeF7SelectEvent evt, Long countryId) {
        evt.addCustomQFilter(countryId != null && countryId != 0L ? AreaHelper.addCountryFilter(countryId) : new QFilter("areatype", "=", "1"));
    }
}
