/*
 * Loads the tax-country settings that are enabled, have status C and have tax calculation switched
 * on, and returns them as a list.
 */
package kd.swc.hsbs.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 拉取已开启个税管理的国家地区
 */
public class TaxCountryInfoPullService {

    private static final String TAX_COUNTRY_ENTITY = "hsbs_taxcountry";

    /**
     * 已开启个税计算的国家地区配置，每条的 country 为国家地区
     */
    public List<DynamicObject> getTaxCountryInfo() {
        // All three conditions are joined with AND. Only id, country and opentaxcal are loaded, so
        // other properties are not filled on the results.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("opentaxcal", "=", Boolean.TRUE));
        DynamicObject[] taxCountries = BusinessDataServiceHelper.load(TAX_COUNTRY_ENTITY, "id,country,opentaxcal",
                new QFilter[] {filter});
        // Arrays.asList returns a fixed-size view of the array, so add or remove on the result
        // throws UnsupportedOperationException.
        return Arrays.asList(taxCountries);
    }
}
