/*
 * Keeps a support item's single stored default-value string in step with three typed entry fields
 * (number, text, date), of which only the one matching the item's data type is shown.
 * afterBindData copies the stored string into the typed field for the current data type and calls
 * setFieldProp to set visibility and required flags, and propertyChanged calls setFieldProp again
 * whenever the data type changes. beforeDoOperation turns the typed field back into the string
 * before save or submit, and can cancel the operation. afterDoOperation then reloads or redraws
 * the view, so every step works on the same model data entity.
 */
package kd.swc.hsbs.formplugin.web.basedata.supportitem;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class SupportItemEdit extends SWCDataBaseEdit {
    /**
     * Only used to log a date default that cannot be parsed when the form is bound.
     */
    private static Log logger = LogFactory.getLog(SupportItemEdit.class);
    public static final String AREATYPE = "areatype";
    public static final String DATATYPE = "datatype";
    public static final String TEXTDEFAULTVALUE = "textdefaultvalue";
    public static final String DATEDEFAULTVALUE = "datedefaultvalue";
    public static final String NUMDEFAULTVALUE = "numdefaultvalue";
    public static final String DEFAULTVALUE = "defaultvalue";

    @Override
    public void afterBindData(EventObject eventObject) {
        // Area type and country status are set up first, so the field layout below starts from the
        // area settings.
        AreaHelper.initAreaTypeAndcountryStatus(getModel(), getView());
        final DynamicObject data = this.getModel().getDataEntity();
        long dataTypeId = data.getLong("datatype.id");
        // 根据数据类型设置字段属性
        this.setFieldProp(dataTypeId, true);
        // enable 不为 10 时编码和数据类型不可编辑
        final String enable = data.getString("enable");
        // Only an enable value of "10" leaves number and data type editable; any other value, null
        // included, locks both.
        boolean checkResult = SWCStringUtils.equals(enable, "10");
        if (!checkResult) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"number", DATATYPE});
        }
        // This is the persisted default; the typed fields shown to the user are filled from it
        // here and written back to it in setDefaultValue.
        final String defaultValue = data.getString(DEFAULTVALUE);

        // When the stored string is empty, the typed fields keep whatever was bound.
        if (SWCStringUtils.isNotEmpty(defaultValue)) {
            // Type 1010 is the one given the numeric default; the string is trimmed before
            // parsing, so " 12.50 " becomes 12.50, and a blank string such as the single space
            // setDefaultValue stores becomes null instead of reaching the BigDecimal constructor.
            if (dataTypeId == 1010) {
                this.getModel().setValue(NUMDEFAULTVALUE,
                    defaultValue.trim().isEmpty() ? null : new BigDecimal(defaultValue.trim()));
                this.getModel().setValue(TEXTDEFAULTVALUE, null);
                this.getModel().setValue(DATEDEFAULTVALUE, null);

            } else if (dataTypeId == 1030) {
                // For type 1030 the text is copied unchanged, with no trimming.
                this.getModel().setValue(TEXTDEFAULTVALUE, defaultValue);
                this.getModel().setValue(DATEDEFAULTVALUE, null);
                this.getModel().setValue(NUMDEFAULTVALUE, null);
            } else if (dataTypeId == 1050) {
                try {
                    // If the date cannot be parsed, the error is logged and none of the three
                    // typed fields is changed.
                    this.getModel().setValue(DATEDEFAULTVALUE, SWCDateTimeUtils.parseDate(defaultValue));
                    this.getModel().setValue(TEXTDEFAULTVALUE, null);
                    this.getModel().setValue(NUMDEFAULTVALUE, null);
                } catch (ParseException e) {
                    logger.error(e);
                }
            }
        }
        // Filling the typed fields marks the model as changed, so the flag is reset to keep this
        // setup from counting as a user edit.
        this.getModel().setDataChanged(false);
    }

    /**
     * 根据数据类型设置字段显示、必填属性
     */

    private void setFieldProp(final long dataTypeId, boolean isInitFlag) {
        // The three controls are fetched up front because their required flag is switched on or
        // off to match the visible fields; data type ids other than the three handled below leave
        // everything unchanged.
        final BasedataEdit dataprecision = this.getControl("dataprecision");
        final BasedataEdit dataround = this.getControl("dataround");
        final TextEdit datalength = this.getControl("datalength");
        // 当为数值时，显示精度、小数进位。隐藏数据长度
        if (dataTypeId == 1010L) {
            // A numeric item has no length, so any old length is cleared before the field is
            // hidden.
            this.getModel().setValue("datalength", null);
            this.getView().setVisible(Boolean.TRUE, new String[] {"dataprecision", "dataround", NUMDEFAULTVALUE});
            this.getView().setVisible(Boolean.FALSE, new String[] {"datalength", TEXTDEFAULTVALUE, DATEDEFAULTVALUE});
            dataprecision.setMustInput(true);
            dataround.setMustInput(true);
            datalength.setMustInput(false);
        } else if (dataTypeId == 1030L) {
            this.getModel().setValue("dataprecision", null);
            this.getModel().setValue("dataround", null);
            this.getView().setVisible(Boolean.TRUE, new String[] {"datalength", TEXTDEFAULTVALUE});
            this.getView().setVisible(Boolean.FALSE,
                new String[] {"dataprecision", "dataround", DATEDEFAULTVALUE, NUMDEFAULTVALUE});
            dataprecision.setMustInput(false);
            dataround.setMustInput(false);
            datalength.setMustInput(true);
            // The length is set to 200 only when the user changes the type (isInitFlag false), so
            // binding an existing record keeps its saved length.
            if (!isInitFlag) {
                this.getModel().setValue("datalength", 200);
            }
        } else if (dataTypeId == 1050L) {
            // A date item uses none of precision, rounding or length, so all three are cleared.
            this.getModel().setValue("dataprecision", null);
            this.getModel().setValue("datalength", null);
            this.getModel().setValue("dataround", null);
            this.getView().setVisible(Boolean.FALSE,
                new String[] {"dataprecision", "dataround", "datalength", NUMDEFAULTVALUE, TEXTDEFAULTVALUE});
            this.getView().setVisible(Boolean.TRUE, new String[] {DATEDEFAULTVALUE});
            dataprecision.setMustInput(false);
            dataround.setMustInput(false);
            datalength.setMustInput(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        final String fieldKey = args.getProperty().getName();

        final DynamicObject data = this.getModel().getDataEntity();
        // Read before the switch, but only the data type case uses it.
        long dataTypeId = data.getLong("datatype.id");
        switch (fieldKey) {
            // 区域信息设置
            case AREATYPE:
                AreaHelper.setAreaTypeAndcountryStatus(getModel(), getView());
                break;
            // 根据数据类型设置字段显示、必填属性
            case DATATYPE:
                // An id of 0 skips the setup, so the field layout stays as it was.
                if (dataTypeId != 0) {
                    setFieldProp(dataTypeId, false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if (SWCStringUtils.equals("save", operateKey) || SWCStringUtils.equals("submit", operateKey)) {
            // Marks the operation's options with a "save" variable set to "true" before it runs.
            source.getOption().setVariableValue("save", Boolean.TRUE.toString());
            // setDefaultValue may cancel the operation through args, which stops the save or
            // submit.
            this.setDefaultValue(args);
        }
    }

    /**
     * Writes the value of the typed field for the current data type back into DEFAULTVALUE so it
     * is saved with the record.
     */
    private void setDefaultValue(BeforeDoOperationEventArgs args) {
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        long dataTypeId = dataEntity.getLong("datatype.id");
        if (1050L == dataTypeId) {
            Date dateValue = dataEntity.getDate(DATEDEFAULTVALUE);
            if (dateValue == null) {
                // An empty date is stored as a single space rather than null; afterBindData does
                // not write a date back from it.
                this.getModel().setValue(DEFAULTVALUE, " ");
            } else {
                // Dates are stored as text in the yyyy-MM-dd pattern.
                this.getModel().setValue(DEFAULTVALUE, SWCDateTimeUtils.format(dateValue, "yyyy-MM-dd"));
            }
        } else if (1010L == dataTypeId) {
            BigDecimal numValue = dataEntity.getBigDecimal(NUMDEFAULTVALUE);
            if (numValue == null) {
                this.getModel().setValue(DEFAULTVALUE, " ");
            } else {
                // Scale comes from the selected precision and rounding from the rounding mode that
                // ItemDataUtils maps the dataround id to, so with scale 2, 3.14159 is stored as a
                // two-decimal string; toPlainString keeps it out of exponent form, e.g. 1E+3
                // becomes "1000".
                numValue = numValue.setScale(dataEntity.getInt("dataprecision.scale"),
                    ItemDataUtils.getRoundingMode(dataEntity.getLong("dataround.id")));
                this.getModel().setValue(DEFAULTVALUE, numValue.toPlainString());
            }
        } else {
            // This branch covers type 1030 and every other id, 0 included.
            String value = dataEntity.getString(TEXTDEFAULTVALUE);
            int dataLength = dataEntity.getInt("datalength");
            // The text is stored when it is empty, when no positive length is set, or when it
            // fits; with length 5, "abc" is stored while "abcdef" (6 characters) shows a tip and
            // cancels.
            if (!SWCStringUtils.isNotEmpty(value) || dataLength <= 0 || value.length() <= dataLength) {
                this.getModel().setValue(DEFAULTVALUE, value);
            } else {
                this.getView().showTipNotification(ResManager
                    .loadKDString("默认值不能超过支持项目设置的数据长度。", "SupportItemEdit_0", "swc-hsbs-formplugin", new Object[0]));

                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operatekey = args.getOperateKey();
        if (SWCStringUtils.equals(operatekey, "audit")) {
            // After audit the record is reloaded through the refresh operation, so changed status
            // fields are shown.
            getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals(operatekey, "save") || SWCStringUtils.equals(operatekey, "submit")) {
            // After save or submit the model, including the rewritten default value, is pushed to
            // the page.
            getView().updateView();
        }
    }

}
