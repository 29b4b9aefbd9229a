/*
 * Lets a user enter one fixed value whose kind (text, date or number) is chosen by the opening
 * form through the custom parameter "filterDataType", and hands it back as a string. On new data,
 * only the field for that kind is shown and made required. Clicking OK reads the same field,
 * rejects an empty value and turns it into a string. It then stores a map as return data and
 * closes. beforeClosed forwards that map to the parent. afterCreateNewData and click must both
 * read the same parameter so that they pick the same field.
 */
package kd.swc.hsbs.formplugin.web.basedata.datareader;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.enums.CalDataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 固定值选择插件
 *
 *
 */
public class FixedValueInputPlugin extends AbstractFormPlugin {

    /**
     * Key of the confirm button; it is registered in registerListener and matched in click.
     */
    private static final String BTN_OK = "btnok";

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        String filterDataType = (String) this.getView().getFormShowParameter().getCustomParam("filterDataType");
        FieldEdit fieldEdit = null;
        if (SWCStringUtils.equals(filterDataType, CalDataTypeEnum.STRING.getCode())) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "textvalue" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "datevalue", "numeralvalue" });
            fieldEdit = (FieldEdit) this.getView().getControl("textvalue");
        } else if (SWCStringUtils.equals(filterDataType, CalDataTypeEnum.DATE.getCode())) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "datevalue" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "textvalue", "numeralvalue" });
            fieldEdit = (FieldEdit) this.getView().getControl("datevalue");
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] { "numeralvalue" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "textvalue", "datevalue" });
            fieldEdit = (FieldEdit) this.getView().getControl("numeralvalue");
        }
        // Only the field left visible is made required, so the two hidden ones never block saving.
        fieldEdit.setMustInput(true);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Without this registration, click is never raised for the OK button.
        this.addClickListeners(new String[] { BTN_OK });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        // A map is built on every click but is filled and returned only for the OK button.
        Map<String, Object> returnData = new HashMap<>();
        if (BTN_OK.equals(clkKey)) {
            String filterDataType = (String) this.getView().getFormShowParameter().getCustomParam("filterDataType");
            Object value = null;
            String valueStr = null;
            if (SWCStringUtils.equals(filterDataType, CalDataTypeEnum.STRING.getCode())) {
                value = this.getModel().getValue("textvalue");
                // An empty field shows a notification and returns early, so the dialog stays open
                // with no return data set.
                if (value == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写固定值。", "FixedValueInputPlugin_0", "swc-hsbs-formplugin", new Object[0]));
                    return;
                }
                valueStr = (String) value;
            } else if (SWCStringUtils.equals(filterDataType, CalDataTypeEnum.DATE.getCode())) {
                value = this.getModel().getValue("datevalue");
                if (value == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写固定值。", "FixedValueInputPlugin_0", "swc-hsbs-formplugin", new Object[0]));
                    return;
                }
                // Dates are returned as text in the yyyy-MM-dd pattern, with no time part.
                valueStr = SWCDateTimeUtils.format((Date) value, "yyyy-MM-dd");
            } else {
                value = this.getModel().getValue("numeralvalue");
                if (value == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写固定值。", "FixedValueInputPlugin_0", "swc-hsbs-formplugin", new Object[0]));
                    return;
                }
                // toPlainString avoids exponent notation; for example, a BigDecimal of 1E+3
                // becomes "1000", not "1E+3".
                valueStr = ((BigDecimal) value).toPlainString();
            }
            // The parent receives these three keys; dataType echoes the parameter it passed in.
            returnData.put("clickStatus", "ok");
            returnData.put("fixedvalue", valueStr);
            returnData.put("dataType", filterDataType);
            this.getView().setReturnData(returnData);
            // Closing runs beforeClosed, which passes the data just set on to the parent.
            this.getView().close();
        }
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        Object returnData = this.getView().getReturnData();
        // Return data is null when the dialog closes without a successful OK, so the parent then
        // receives nothing.
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }
}
