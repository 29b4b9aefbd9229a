// Replacement for the sibling module's page cache: values of any type kept as JSON in the view's page cache.
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SWCPageCache {
    private final IPageCache pageCache;

    public SWCPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public void put(String key, Object value) {
        pageCache.put(key, value == null ? null : JSON.toJSONString(value));
    }

    public <T> T get(String key, Class<T> clazz) {
        String json = pageCache.get(key);
        return json == null ? null : JSON.parseObject(json, clazz);
    }
}
