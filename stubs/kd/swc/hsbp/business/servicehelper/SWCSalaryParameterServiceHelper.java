// Replacement for the sibling module's salary-parameter service (kd.swc.hsbp): each parameter node of
// hsbs_salaryparamcfg keeps its stored values as JSON text in its field paramdata.
package kd.swc.hsbp.business.servicehelper;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class SWCSalaryParameterServiceHelper {
    private static final String ENTITY = "hsbs_salaryparamcfg";
    private static final String DATA = "paramdata";

    /** The stored values of a parameter node, or null when the node has none. */
    public static Map<String, Object> getSalaryParam(long cfgId) {
        return parse(getSalaryParamData(cfgId));
    }

    /** The stored values of the parameter node with this number, or null. */
    public static Map<String, Object> getSalaryParam(String number) {
        List<DynamicObject> nodes = Store.query(ENTITY, new QFilter("number", "=", number));
        return nodes.isEmpty() ? null : parse(nodes.get(0).getString(DATA));
    }

    /** One stored value of the parameter node with this number, or null. */
    public static Object getSalaryParam(String number, String key) {
        Map<String, Object> values = getSalaryParam(number);
        return values == null ? null : values.get(key);
    }

    /** The stored values of a parameter node as JSON text, or null. */
    public static String getSalaryParamData(long cfgId) {
        DynamicObject node = Store.load(ENTITY, cfgId);
        return node == null ? null : node.getString(DATA);
    }

    /** Stand-in for the server's parameter save: writes the values of a parameter node. */
    public static void saveSalaryParam(long cfgId, Map<String, Object> values) {
        DynamicObject node = Store.load(ENTITY, cfgId);
        if (node == null) {
            throw new IllegalArgumentException("no " + ENTITY + " record " + cfgId);
        }
        node.set(DATA, JSON.toJSONString(values));
        Store.save(node);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String data) {
        return data == null || data.trim().isEmpty() ? null : (Map<String, Object>) JSON.parse(data);
    }
}
