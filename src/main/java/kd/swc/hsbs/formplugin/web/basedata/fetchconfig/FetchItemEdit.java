/*
 * Edit form for a fetch item that keeps field visibility and required flags in step with the
 * chosen area type and data type. beforeBindData and propertyChanged drive the same two helpers,
 * showCountryPage and showDataPrecisionAndRoundByType. afterLoadData locks key fields according to
 * the enable status. The data type F7 is filtered through beforeF7Select, which registerListener
 * attaches. The bind and load hooks reset the dirty flag so the helpers' setValue calls do not
 * count as user edits.
 */
package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description 取数项目实体创建界面
 *
 */
public class FetchItemEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);
        // 数据类型添加过滤条件
        BasedataEdit datatype = this.getView().getControl("datatype");

        datatype.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        // An area type change re-evaluates the country field. A data type change passes true so
        // that precision and rounding receive default values.
        if (StringUtils.equals(fieldKey, "areatype")) {
            showCountryPage();
        } else if (StringUtils.equals(fieldKey, "datatype")) {
            showDataPrecisionAndRoundByType(true);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // false keeps the loaded precision and rounding values instead of overwriting them with
        // defaults.
        showCountryPage();
        showDataPrecisionAndRoundByType(false);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject eventObject) {
        // 根据是否生效，设置字段是否可编辑
        String enable = this.getModel().getDataEntity().getString("enable");
        // Number, area type, country and data type are editable only when enable equals "10"; any
        // other status, including null, locks them.
        boolean editable = StringUtils.equals(enable, "10");
        this.getView().setEnable(editable, "number", "areatype", "country", "datatype");
        showCountryPage();
        this.getModel().setDataChanged(false);
    }

    /**
     * 是否展示国家页面
     */
    private void showCountryPage() {
        // 地区类型为1时隐藏国家字段并清空数据，否则显示且必填
        String selectType = (String) this.getModel().getValue("areatype");
        String country = "country";
        FieldEdit control = this.getControl(country);
        // Area type "1" hides country and clears it, so no stale value is saved. Every other area
        // type, including null, shows country and makes it required.
        if (SWCStringUtils.equals(selectType, "1")) {
            this.getView().setVisible(false, country);
            control.setMustInput(false);
            this.getView().getModel().setValue(country, null);
        } else {
            this.getView().setVisible(true, country);
            control.setMustInput(true);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        switch (key) {
            case "datatype":
                this.setDataTypeF7(event);
                break;
            default:
                break;
        }
    }

    private void setDataTypeF7(BeforeF7SelectEvent event) {
        // Removes the data type with id 1020 from the F7 list; all other types stay selectable.
        QFilter qFilter = new QFilter("id", "!=", 1020L);
        ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 根据数据类型的变化，来进行动态切换“计算精度”和“数值取舍”两个字段的显示
     */
    private void showDataPrecisionAndRoundByType(boolean init) {
        DynamicObject dataTypeObj =
            (DynamicObject)this.getModel().getValue("datatype");
        // With no data type selected, both fields are left as they are.
        if (dataTypeObj == null) {
            return;
        }
        Long dataType = dataTypeObj.getLong("id");
        FieldEdit precision = this.getControl("dataprecision");
        FieldEdit dataround = this.getControl("dataround");
        // Only data types 1040 and 1010 show precision and rounding. For any other type, both
        // fields are hidden, cleared and made optional, since a hidden required field could not be
        // filled.
        if (dataType != 1040 && dataType != 1010) {
            // 不需要展示，初始化要改为false
            precision.setMustInput(false);
            dataround.setMustInput(false);
            this.getView().setVisible(false, "dataprecision", "dataround");
            this.getModel().setValue("dataprecision", null);
            this.getModel().setValue("dataround", null);
        } else {
            this.getView().setVisible(true, "dataprecision", "dataround");
            // Defaults 1110 and 1010 are set only when the user changes the data type, so a loaded
            // record keeps its stored values.
            if (init) {
                this.getModel().setValue("dataprecision", 1110L);
                this.getModel().setValue("dataround", 1010L);
            }
            precision.setMustInput(true);
            dataround.setMustInput(true);
        }

    }
}
