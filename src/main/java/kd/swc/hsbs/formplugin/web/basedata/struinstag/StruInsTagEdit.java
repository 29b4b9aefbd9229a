/*
 * Keeps the three category levels of a structured-data instance tag in step. A new tag takes its
 * category id from the parent page's cache. Saving or importing a tag stores the category's parent
 * as the level-2 category, and that parent's own parent, looked up through
 * StruTagCatServiceHelper, as the level-1 category.
 */
package kd.swc.hsbs.formplugin.web.basedata.struinstag;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.cache.PageCache;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.service.StruTagCatServiceHelper;

/**
 * <code>StruInsTagEdit</code>
 * </p>
 * 薪酬结构化数据实例标签编辑界面
 */
public class StruInsTagEdit extends SWCDataBaseEdit {

    @Override
    public void afterCreateNewData(final EventObject eventObject) {
        // A category is pre-filled only when this form was opened from another view.
        final IFormView parentFormView = this.getView().getParentView();
        if (null != parentFormView) {
            final PageCache pageCache = new PageCache(parentFormView.getPageId());
            // The parent page stores the category id under the cache key "pagecache".
            final String struInsCategoryId = pageCache.get("pagecache");
            this.getModel().setValue("struinscategory", struInsCategoryId);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Any operation whose source text contains "Save" triggers the derivation.
        if (args.getSource().toString().contains("Save")) {
            DynamicObject stuTagCatObj=(DynamicObject) this.getModel().getValue("struinscategory");
            // Categories without a parent have no higher levels, so the level fields are left
            // unchanged.
            if (stuTagCatObj==null || stuTagCatObj.getString("parent.id")==null){
                return;
            }
            // For a category C under parent B under A, B becomes struinscategoryl2 and A becomes
            // struinscategoryl1.
            long secondParentId=stuTagCatObj.getLong("parent.id");
            long firstParentId = StruTagCatServiceHelper.getParentId(secondParentId);
            this.getModel().setValue("struinscategoryl1",firstParentId);
            this.getModel().setValue("struinscategoryl2",secondParentId);

        }

    }

    /**
     * The override is empty and does not call super, so the base class's before-import handling
     * does not run.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs args) {
    }

    @Override
    public void afterImportData(ImportDataEventArgs args) {
        super.afterImportData(args);

        args.getSourceData();

        // 获取数据模型
        BillModel billModel = (BillModel) args.getSource();

        DynamicObject stuTagCatObj=(DynamicObject) billModel.getDataEntity().get("struinscategory");
        if (stuTagCatObj==null || stuTagCatObj.getString("parent.id")==null){
            return;
        }
        long secondParentId=stuTagCatObj.getLong("parent.id");
        long firstParentId = StruTagCatServiceHelper.getParentId(secondParentId);
        billModel.setValue("struinscategoryl1",firstParentId);
        billModel.setValue("struinscategoryl2",secondParentId);
    }
}
