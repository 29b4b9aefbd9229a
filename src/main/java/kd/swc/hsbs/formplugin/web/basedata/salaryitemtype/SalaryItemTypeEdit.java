/*
 * Shows the country field and makes it required only when the area type is "2"; any other area
 * type hides and clears it. The check runs after data binding and again whenever the area type
 * changes.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryitemtype;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.FieldEdit;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 薪酬项目分类编辑
 */
public class SalaryItemTypeEdit extends SWCDataBaseEdit {

    private static final String AREATYPE_KEY = "areatype";

    /**
     * Area type value for which a country is shown and required.
     */
    private static final String AREATYPE_ASSIGN = "2";
    
    private static final String COUNTRY_KEY = "country";

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        setCountryFiledVisible();
        // 绑定数据后的字段调整不视为页面修改
        this.getModel().setDataChanged(false);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        switch (name) {
            case AREATYPE_KEY:
                setCountryFiledVisible();
                break;
            default:
        }
    }

    /**
     * 根据地区类别判断国家是否显示
     */
    private void setCountryFiledVisible() {
        String areatype = getModel().getDataEntity().getString(AREATYPE_KEY);
        FieldEdit countryEdit = getControl(COUNTRY_KEY);
        if (SWCStringUtils.equals(areatype, AREATYPE_ASSIGN)) {
            getView().setVisible(Boolean.TRUE,COUNTRY_KEY);
            countryEdit.setMustInput(true);
        } else {
            getView().setVisible(Boolean.FALSE,COUNTRY_KEY);
            // Clearing the value leaves a type whose area type isn't "2" with no country; because
            // this set changes the model, afterBindData resets the changed flag after calling this
            // method.
            getModel().setValue(COUNTRY_KEY,null);
            countryEdit.setMustInput(false);
        }
    }
}
