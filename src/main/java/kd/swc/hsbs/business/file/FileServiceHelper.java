package kd.swc.hsbs.business.file;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 档案详情展示设置的服务。
 */
public class FileServiceHelper {

    private static final String ENTITY_DISPLAYSET = "hsbs_filedetaildisplayset";

    private static final String ENTITY_RELATEPAGECFG = "hsbs_relatepagecfg";

    private static final String APPID_HSBP = "hsbp";

    private static final String RELATEPAGE_PRE = "relatePage_";

    private FileServiceHelper() {
    }

    /**
     * Generates the related-page configuration of one display setting: the setting's earlier records are replaced by
     * one record per related-page row of the setting, and the cached related pages of its entity type (current
     * language) are dropped so that they are read again.
     */
    public static void genRelatePreDataForButton(Object displaySetPk) {
        DynamicObject displaySet = new SWCDataServiceHelper(ENTITY_DISPLAYSET).queryOne(displaySetPk);
        if (displaySet == null) {
            return;
        }
        SWCDataServiceHelper cfgHelper = new SWCDataServiceHelper(ENTITY_RELATEPAGECFG);
        cfgHelper.deleteByFilter(new QFilter[] {new QFilter("displayset", "=", displaySet.getPkValue())});
        List<DynamicObject> configs = new ArrayList<>();
        for (DynamicObject page : displaySet.getDynamicObjectCollection("entryentity")) {
            DynamicObject config = cfgHelper.generateEmptyDynamicObject();
            config.set("displayset", displaySet.getPkValue());
            config.set("entitytype", displaySet.get("entitytype"));
            config.set("number", displaySet.getString("number") + "_" + page.getInt("seq"));
            config.set("name", page.getString("relatename"));
            config.set("formid", page.getString("relateform"));
            config.set("seq", page.getInt("seq"));
            configs.add(config);
        }
        cfgHelper.save(configs.toArray(new DynamicObject[0]));
        long entityTypeId = displaySet.getLong("entitytype.id");
        SWCAppCache.get(APPID_HSBP).remove(RELATEPAGE_PRE + entityTypeId + RequestContext.get().getLang().getLocale());
    }
}
