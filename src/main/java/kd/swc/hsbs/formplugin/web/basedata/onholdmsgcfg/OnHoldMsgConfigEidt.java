/*
 * Edit form plugin for on-hold message settings that ties a message scene to a message template,
 * drawn from templates whose message entity is hsas_onholdbill. Before binding, the scene dropdown
 * is filled from those templates, and then the chosen template's text and scene are copied into
 * the form. Picking a template, either directly or by clicking the content field, filters the
 * selector by the current scene. It also copies the chosen template's text, and its scene when
 * none is set. Changing the scene to one that differs from the template's clears both the template
 * and its content.
 */
package kd.swc.hsbs.formplugin.web.basedata.onholdmsgcfg;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 停缓发消息配置
 *
 */
public class OnHoldMsgConfigEidt extends SWCDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * 接收人控件
     */
    private static final String KEY_RECEIVER = "receiver";
    /**
     * 接收人角色页面
     */
    private static final String RECEIVER_PAGE = "hrcs_rolelist";
    /**
     * 消息模板控件
     */
    private static final String KEY_MSGTEMPLATE = "msgtemplate";

    /**
     * 消息模板内容控件
     */
    private static final String KEY_MSGTEMPLATECONTENT = "msgtemplatecontent";

    /**
     * 消息场景
     */
    private static final String KEY_MSGSCENE = "msgscene";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The dropdown items are loaded first, so the scene value that initEditData sets next has
        // a matching item.
        setMsgScene();
        initEditData();
    }

    /**
     * 字段改为下拉列表
     */
    private void setMsgScene() {
        // 消息场景
        SWCDataServiceHelper msgTemplateHelper = new SWCDataServiceHelper("msg_template");
        String selectProperties = "msgscene,msgscenename";
        DynamicObject[] templates = msgTemplateHelper.query(
                selectProperties,
                new QFilter[]{new QFilter("msgentity", "=", "hsas_onholdbill")}
        );
        // Each scene code appears once: when two templates share a code, the name from whichever
        // the query returned first is kept.
        Map<String, String> sceneMap = new HashMap<>(16);
        for (DynamicObject template : templates) {
            String msgscene = template.getString("msgscene");
            String msgscenename = template.getString("msgscenename");
            // 如果消息查询重复的话，以第一个为准
            if (!sceneMap.containsKey(msgscene)) {
                sceneMap.put(msgscene, msgscenename);
            }
        }
        ComboEdit sceneCtl = (ComboEdit) this.getView().getControl(KEY_MSGSCENE);
        ArrayList<ComboItem> data = new ArrayList<>(10);
        // Item order follows the HashMap's iteration, not the query order.
        for (Map.Entry<String, String> scene : sceneMap.entrySet()) {
            data.add(new ComboItem(new LocaleString(scene.getValue()), scene.getKey()));
        }
        sceneCtl.setComboItems(data);

    }

    /**
     * 给消息模板内容赋值
     */
    private void initEditData() {
        DynamicObject templateObj = this.getModel().getDataEntity().getDynamicObject(KEY_MSGTEMPLATE);
        // With no template chosen, nothing is copied and the content and scene fields keep their
        // current values.
        if (templateObj == null) {
            return;
        }
        String msgtemplate = templateObj.getString("msgtemplate");
        String msgscene = templateObj.getString(KEY_MSGSCENE);
        if (SWCStringUtils.isNotEmpty(msgtemplate)){
            this.getModel().setValue(KEY_MSGTEMPLATECONTENT,msgtemplate);
        }
        if (SWCStringUtils.isNotEmpty(msgscene)) {
            // Setting the scene fires propertyChanged; because it equals the template's own scene,
            // setMsgTemplateNull finds them equal and keeps the template.
            this.getModel().setValue(KEY_MSGSCENE, msgscene);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the content field are routed by click to open the template selector; the
        // template field also gets the before and after selection listeners.
        addClickListeners(KEY_MSGTEMPLATECONTENT);
        addBeforeF7SelectListener(KEY_MSGTEMPLATE);
        BasedataEdit msgTemplateCtl = (BasedataEdit) getView().getControl(KEY_MSGTEMPLATE);
        msgTemplateCtl.addAfterF7SelectListener(this);
    }

    /**
     * 注册F7前事件
     *
     * @param fields 字段名称
     */
    private void addBeforeF7SelectListener(String... fields) {
        for (String filed : fields) {
            BasedataEdit control = this.getView().getControl(filed);
            control.addBeforeF7SelectListener(this);
        }
    }

    /**
     * F7前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        String key = args.getProperty().getName();
        switch (key){
            case KEY_MSGTEMPLATE:
                //获取消息场景
                String msgscene = getModel().getDataEntity().getString(KEY_MSGSCENE);
                ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
                // The filters are added to the list held by the show parameter, so they apply to
                // the selector that is about to open.
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                // With scene "X" set, only templates of scene X and entity hsas_onholdbill are
                // listed; with no scene, every hsas_onholdbill template is listed.
                if (SWCStringUtils.isNotEmpty(msgscene)) {
                    qFilters.add(new QFilter(KEY_MSGSCENE, "=", msgscene));
                }
                //只能选择消息实体为hsas_onholdbill的模板
                qFilters.add(new QFilter("msgentity", "=", "hsas_onholdbill"));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key){
            case KEY_MSGTEMPLATE:
                DynamicObject msgConfig = this.getModel().getDataEntity(true);
                // The template's text is read through the path msgtemplate.msgtemplate on the
                // reference just chosen.
                String msgTemplateContent = msgConfig.getString("msgtemplate.msgtemplate");
                this.getModel().setValue(KEY_MSGTEMPLATECONTENT,msgTemplateContent);
                // 如果消息场景为空，自动带出
                if(SWCStringUtils.isEmpty(msgConfig.getString(KEY_MSGSCENE))){
                    // Setting the scene here fires propertyChanged, which keeps the template
                    // because the two scenes now match.
                    this.getModel().setValue(KEY_MSGSCENE,msgConfig.getString("msgtemplate.msgscene"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        switch (sourceKey) {
            case KEY_MSGTEMPLATECONTENT:
                BasedataEdit msgTemplateCtl = (BasedataEdit) this.getView().getControl(KEY_MSGTEMPLATE);
                // Clicking the template control opens its selector, so the same before and after
                // selection handling applies.
                msgTemplateCtl.click();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Only the scene field is handled; changes to any other field, including the template or
        // its content, do nothing here.
        if (SWCStringUtils.equals(KEY_MSGSCENE,fieldKey)) {
            setMsgTemplateNull();
        }
    }

    /**
     * 消息模板、消息模板内容置空
     */
    private void setMsgTemplateNull() {
        DynamicObject msgConfig = getModel().getDataEntity();
        String displayScene = msgConfig.getString(KEY_MSGSCENE);
        String templateScene = msgConfig.getString("msgtemplate.msgscene");
        // Example: with a template of scene X chosen, picking scene Y clears the template and its
        // content, while picking X again keeps them.
        if (!SWCStringUtils.equals(templateScene,displayScene)) {
            getModel().setValue(KEY_MSGTEMPLATE, null);
            getModel().setValue(KEY_MSGTEMPLATECONTENT, null);
        }

    }

}
