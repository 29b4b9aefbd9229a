// Replacement for the sibling module's bank-card service (kd.swc.hsbp): the bank-card parameter cache, filled from the
// salary parameter "perbankcard_swc" into the application cache "hsbs_perbankcard_param".
package kd.swc.hsbp.business.perbankcard;

import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class PerBankcardServiceHelper {
    private static final String CACHE = "hsbs_perbankcard_param";

    public static void setBankCardCacheMap() {
        SWCAppCache.get(CACHE).put(CACHE, SWCSalaryParameterServiceHelper.getSalaryParam("perbankcard_swc"));
    }
}
