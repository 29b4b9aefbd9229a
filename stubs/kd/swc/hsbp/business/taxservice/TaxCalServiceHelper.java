// Replacement for the sibling module's tax-calculation helper (kd.swc.hsbp): a country has tax calculation on when its
// hsbs_taxcalcountry record {countryid, countrynumber, opentaxcal} says so.
package kd.swc.hsbp.business.taxservice;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class TaxCalServiceHelper {
    public static Boolean getTaxCalEnableStatusByCountryId(long countryId) {
        return enabled(new QFilter("countryid", "=", countryId));
    }

    public static Boolean getTaxCalEnableStatusByCountryNumber(String countryNumber) {
        return enabled(new QFilter("countrynumber", "=", countryNumber));
    }

    private static Boolean enabled(QFilter country) {
        return !Store.query("hsbs_taxcalcountry", country, new QFilter("opentaxcal", "=", Boolean.TRUE)).isEmpty();
    }
}
