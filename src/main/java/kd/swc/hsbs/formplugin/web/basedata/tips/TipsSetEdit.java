/*
 * Toggles a tips content panel between expanded and collapsed, keeping the current state as "true"
 * or "false" in the page cache under KEY_TIPS_VISIBLE. Every data binding expands the panel, and
 * the donothing_tips operation flips it through collapseSetting, which reads the cached state. The
 * label text always names the action that would reverse the current state. No tips are supplied,
 * because getAllTipsInfo returns an empty list.
 */
package kd.swc.hsbs.formplugin.web.basedata.tips;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.swc.hsbp.business.tips.TipsInfo;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.tips.AbstratSetTipsPlugin;

public class TipsSetEdit extends AbstratSetTipsPlugin {

    protected static final String SWC_HSBS_FORMPLUGIN = "swc-hsbs-formplugin";
    private static final String KEY_TIPS_VISIBLE = "rediskey_tips_visible";
    private static final String AP_TIPS_CONTENT = "tipscontentap";
    private static final String LAB_VISIBLE = "labvisible";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The base tips handling runs before this class reacts to the operation.
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        // Only the donothing_tips operation toggles the panel; other operations are left to the
        // base class.
        switch (operateKey) {
            case "donothing_tips":
                collapseSetting();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Each binding opens the panel and resets the cached state to "true".
        expand();
    }

    private void collapseSetting() {
        IPageCache pageCache = getPageCache();
        String visible = pageCache.get(KEY_TIPS_VISIBLE);
        // A cached "true" collapses the panel; a missing or "false" value expands it, so the first
        // toggle after binding collapses.
        if (SWCStringUtils.isNotEmpty(visible) && Boolean.parseBoolean(visible)) {
            collapse();
        } else {
            expand();
        }
    }

    /**
     * 收起
     */
    public void collapse() {
        Label labVisible = this.getControl(LAB_VISIBLE);
        // Without the label, nothing changes and the cached state stays as it was.
        if (labVisible == null) {
            return;
        }
        labVisible.setText(ResManager.loadKDString("展开", "TipsSetEdit_0", SWC_HSBS_FORMPLUGIN, new Object[0]));
        this.getView().setVisible(Boolean.FALSE, new String[] {AP_TIPS_CONTENT});
        this.getPageCache().put(KEY_TIPS_VISIBLE, Boolean.FALSE.toString());
    }

    /**
     * 展开
     */
    public void expand() {
        Label labVisible = this.getControl(LAB_VISIBLE);
        if (SWCObjectUtils.isEmpty(labVisible)) {
            return;
        }
        labVisible.setText(ResManager.loadKDString("收起", "TipsSetEdit_1", SWC_HSBS_FORMPLUGIN, new Object[0]));
        this.getView().setVisible(Boolean.TRUE, new String[] {AP_TIPS_CONTENT});
        this.getPageCache().put(KEY_TIPS_VISIBLE, Boolean.TRUE.toString());
    }

    protected List<TipsInfo> getAllTipsInfo() {
        // An empty list means this form supplies no tips to the base plugin.
        return Collections.emptyList();
    }
}
