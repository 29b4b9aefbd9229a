// Replacement for the sibling module's cost helper (kd.swc.hsbp): cost allocation is on when a salary-parameter node
// (hsbs_salaryparamcfg, JSON in paramdata) holds enableCost true, as the cost parameter form stores it.
package kd.swc.hsbp.business.cost;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CostHelper {
    public static boolean isEnableCost() {
        for (DynamicObject node : Store.query("hsbs_salaryparamcfg")) {
            String data = node.getString("paramdata");
            Object params = data == null || data.trim().isEmpty() ? null : JSON.parse(data);
            if (params instanceof JSONObject && Boolean.TRUE.equals(((JSONObject) params).getBoolean("enableCost"))) {
                return true;
            }
        }
        return false;
    }
}
