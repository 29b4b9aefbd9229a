// Replacement for the sibling module's tax-calculation helper (kd.swc.hsbp): a country has tax calculation on when the
// tax parameter (a hsbs_salaryparamcfg node whose paramdata JSON holds countryInfo) lists it with enableTaxCal true.
package kd.swc.hsbp.business.taxservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class TaxCalServiceHelper {
    public static Boolean getTaxCalEnableStatusByCountryId(long countryId) {
        for (DynamicObject node : Store.query("hsbs_salaryparamcfg")) {
            String data = node.getString("paramdata");
            Object params = data == null || data.trim().isEmpty() ? null : JSON.parse(data);
            JSONArray countries = params instanceof JSONObject ? ((JSONObject) params).getJSONArray("countryInfo") : null;
            for (int i = 0; countries != null && i < countries.size(); i++) {
                JSONObject country = countries.getJSONObject(i);
                if (country.getLongValue("countryId") == countryId && country.getBooleanValue("enableTaxCal")) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    public static Boolean getTaxCalEnableStatusByCountryNumber(String countryNumber) {
        for (DynamicObject country : Store.query("bd_country", new QFilter("number", "=", countryNumber))) {
            if (getTaxCalEnableStatusByCountryId(country.getLong("id"))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /** Refreshes the tax-calculation parameter cache from the salary parameter "taxcal_swc". */
    public static void setTaxCalCacheMap() {
        SWCAppCache.get("hsbs_taxcal_param").put("hsbs_taxcal_param", SWCSalaryParameterServiceHelper.getSalaryParam("taxcal_swc"));
    }
}
