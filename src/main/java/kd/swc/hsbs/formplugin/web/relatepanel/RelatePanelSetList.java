/*
 * Lets a list toolbar clear the cached related-page data for entity types. On the refresh item it
 * queries the ids of entity types with status C and enable 1. For each id it builds one cache key
 * from the prefix, the id and the current user's locale, and removes that key from the hsbp
 * application cache.
 */
package kd.swc.hsbs.formplugin.web.relatepanel;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class RelatePanelSetList extends SWCDataBaseList {
    private static String APPID_HSBP = "hsbp";

    private static String RELATEPAGE_PRE = "relatePage_";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        addItemClickListeners("_toolbar_");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("tblrefreshcache".equals(evt.getItemKey())) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_entitytype");
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            DynamicObjectCollection coll = helper.queryOriginalCollection("id", new QFilter[] {statusFilter, enableFilter});
            for (DynamicObject dynamicObject : coll) {
                Long entityTypeId = dynamicObject.getLong("id");
                String lang = RequestContext.get().getLang().getLocale().toString();
                // For example, id 1001 with locale zh_CN gives relatePage_1001zh_CN. Only the
                // current language's entry is removed, so cached entries under other locales stay.
                String cacheKey = RELATEPAGE_PRE + entityTypeId + lang;
                SWCAppCache.get(APPID_HSBP).remove(cacheKey);
            }
            this.getView().showSuccessNotification("refresh cache success!");
        }
    }

}
