package kd.swc.hsbs.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务项目服务
 */
public class BizItemService {

    /**
     * The data length of each business-item property, by property id; a property without one maps to null.
     */
    public Map<Long, Integer> batchGetBizItemPropDataLen(List<Long> propIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemprop");
        Map<Long, Integer> dataLens = new HashMap<>(propIds.size());
        for (DynamicObject prop : helper.queryOriginalCollection("id,datalength", new QFilter[] {new QFilter("id", "in", propIds)})) {
            dataLens.put(prop.getLong("id"), (Integer) prop.get("datalength"));
        }
        return dataLens;
    }
}
