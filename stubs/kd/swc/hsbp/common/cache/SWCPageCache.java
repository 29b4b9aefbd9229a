// Replacement for the sibling module's page cache wrapper (kd.swc.hsbp): values kept as JSON text in the view's page cache,
// so every wrapper of the same view shares them.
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
        pageCache.put(key, value == null ? null : value instanceof String ? (String) value : JSON.toJSONString(value));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        String text = pageCache.get(key);
        if (text == null) {
            return null;
        }
        return type == String.class ? (T) text : JSON.parseObject(text, type);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}
