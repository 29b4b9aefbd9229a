// Stand-in for the platform's form plug-in base: the view it serves and the events the platform fires on it.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;

public class AbstractFormPlugin implements ClickListener, ItemClickListener {
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public PageCache getPageCache() {
        return (PageCache) view.getPageCache();
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            getView().getControl(key).addClickListener(this);
        }
    }

    /**
     * This stub ignores the keys and registers the plug-in once on the whole view, unlike the
     * platform, which adds it as item-click listener to each control named by the keys.
     */
    public void addItemClickListeners(String... keys) {
        ((FormView) view).addItemClickListener(this);
    }

    /** The plug-in's name: its class name. */
    public String getPluginName() {
        return getClass().getName();
    }

    public void initialize() {
    }

    /** The view asks for a control it does not hold; a plug-in may hand one out. */
    public void onGetControl(OnGetControlArgs args) {
    }

    public void registerListener(EventObject e) {
    }

    public void createNewData(BizDataEventArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void beforeImportData(BeforeImportDataEventArgs args) {
    }

    public void afterImportData(ImportDataEventArgs args) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    public void pageRelease(EventObject e) {
    }

    public void closedCallBack(ClosedCallBackEvent event) {
    }

    public void beforeClosed(BeforeClosedEvent event) {
    }
}
