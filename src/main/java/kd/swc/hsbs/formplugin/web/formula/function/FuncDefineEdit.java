/*
 * Drives the custom-function edit form by keeping the code editor control in step with the stored
 * function expression (funcexp). On load, preset records are switched to view status, and so are
 * functions that a formula already references. Binding and save copy funcexp into the editor.
 * Changes to the name, the return type or a parameter type, and deleting or moving a parameter
 * row, rebuild the method header around the current editor body. Save formats the editor text into
 * funcexp and derives uniquecode from number. Closing first writes any unsaved editor text back to
 * funcexp, then lets the close go ahead.
 */
package kd.swc.hsbs.formplugin.web.formula.function;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.business.formula.FuncDefineSplitHelper;

/**
 * description:自定义函数编辑
 *
 */
public class FuncDefineEdit extends SWCDataBaseEdit {

    /**
     * Field and control keys for the form; DEFINE, FUNCDATATYPE and PARAMDATATYPE are also the
     * properties whose changes rebuild the generated header.
     */
    private static final String DEFINE = "define";
    private static final String FUNCDATATYPE = "funcdatatype";
    private static final String PARAMDATATYPE = "paramdatatype";
    private static final String ENTRYENTITY = "entryentity";
    private static final String CODEEDIT = "codeeditap";
    private static final String FUNCEXP = "funcexp";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Clears the changed flag so that opening the form does not by itself count as an edit.
        this.getModel().setDataChanged(false);
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        Boolean issyspreset = dynamicObject.getBoolean("issyspreset");
        String uniquecode = dynamicObject.getString("uniquecode");
        // The preset check wins; the usage lookup only runs for non-preset records whose
        // uniquecode is already filled, which this form's save handling does.
        if (issyspreset) { //系统预设直接只读
            // 获取已经存在的数据判断数据状态
            FormShowParameter form = this.getView().getFormShowParameter();
            form.setStatus(OperationStatus.VIEW);
        } else if (SWCStringUtils.isNotEmpty(uniquecode)) {
            checkFuncIsUsed(uniquecode);
        }
    }

    /**
     * Asks the formula cache which formulas use this unique code under the "FC" category, and
     * locks the form with an error notification when at least one does.
     */
    private void checkFuncIsUsed(String uniquecode) {
        List<String> itemUniqueCodeList = new ArrayList<>(1);
        itemUniqueCodeList.add(uniquecode);
        Map<String, Set<String>> itemRelMap = FormulaCacheUtils.checkItemIsUsedForFormula(itemUniqueCodeList, "FC");

        // The map is keyed by unique code; a missing key or an empty set means no formula uses the
        // function, and the form stays editable.
        Set<String> formulaNameSet = itemRelMap.get(uniquecode);
        if (formulaNameSet != null && formulaNameSet.size() > 0) {
            FormShowParameter form = this.getView().getFormShowParameter();
            form.setStatus(OperationStatus.VIEW);
            // 函数已被计算公式引用，无法修改，如需要更新函数，请另外新建函数然后修改计算公式引用新的函数。
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "函数已被计算公式引用，无法修改，如需要更新函数，请另外新建函数然后修改计算公式引用新的函数。", "FuncDefineEdit_1",
                    "swc-hsbs-formplugin", new Object[] {}));
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        CodeEdit codeEdit = (CodeEdit) this.getView().getControl(CODEEDIT);
        String funcexp = this.getModel().getDataEntity().getString(FUNCEXP);
        // Loads the stored expression into the editor; the changed flag is then cleared again so
        // the form opens unmodified.
        codeEdit.setText(funcexp);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // On save, the trimmed editor text goes through formatMethodExp; any exception cancels the
        // save and shows its message, so funcexp is only written when formatting succeeds.
        if (SWCStringUtils.equals(operate.getOperateKey(), "save")) {
            // 校验java语法是否正确
            CodeEdit codeEdit = (CodeEdit) this.getView().getControl(CODEEDIT);
            String funcExp;
            try {
                funcExp = FuncDefineSplitHelper.formatMethodExp(codeEdit.getText().trim());
                this.getModel().setValue(FUNCEXP, funcExp);
            } catch (Exception e) {
                this.getView().showErrorNotification(e.getMessage());
                args.setCancel(true);
                return;
            }
            // uniquecode is "FC_" plus number, e.g. number 0001 gives FC_0001; this is the key
            // checkFuncIsUsed looks up on a later open.
            String number = this.getModel().getDataEntity().getString("number");
            // 自定义函数，生成函数名。
            this.getModel().setValue("uniquecode", "FC_" + number);
        }
    }

    /**
     * 删除参数，参数上移、下移，重新生成剩余的函数体体代码
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Deleting or moving a parameter row changes which rows exist or their seq values, so the
        // header's parameter list must be rebuilt.
        if (SWCStringUtils.equals(operate.getOperateKey(), "deleteentry")
                || SWCStringUtils.equals(operate.getOperateKey(), "moveentryup")
                || SWCStringUtils.equals(operate.getOperateKey(), "moveentrydown")) {
            createFunctionCode();
        } else if (SWCStringUtils.equals(operate.getOperateKey(), "save")) {
            // 重新绑定下参数
            CodeEdit codeEdit = (CodeEdit) this.getView().getControl(CODEEDIT);
            // After save, the editor is refreshed from funcexp, which now holds the formatted text
            // set in beforeDoOperation.
            String funcexp = this.getModel().getDataEntity().getString(FUNCEXP);
            codeEdit.setText(funcexp);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        switch (fieldKey) {
            case DEFINE: // 函数定义变化了
            case FUNCDATATYPE: // 返回值类型变化了
            case PARAMDATATYPE: // 参数类型变化了
                // 自定义函数,生成函数代码
                createFunctionCode();
                break;
            default:
                break;
        }
    }

    /**
     * Builds "public <type> <name>(<params>) {" and follows it with either a default return stub
     * or the text createMethodExp derives from the current editor content, then writes the result
     * back into the editor; does nothing while the function name is empty.
     */
    private void createFunctionCode() {
        DynamicObject data = this.getModel().getDataEntity();
        String funcname = data.getString(DEFINE);
        String datatype = data.getString(FUNCDATATYPE);
        CodeEdit codeEdit = (CodeEdit) this.getView().getControl(CODEEDIT);
        if (StringUtils.isEmpty(funcname)) {
            return;
        }
        StringBuilder funccode = new StringBuilder();
        // A null return type becomes void, e.g. type String and name calc start the code as
        // "public String calc(".
        funccode.append("public ").append(datatype == null ? "void" : datatype).append(' ').append(funcname).append('(');
        // 加上参数列表

        DynamicObjectCollection parameterList = this.getModel().getEntryEntity(ENTRYENTITY);
        String parameterType = null;
        String parameterName = null;
        if (parameterList != null && parameterList.size() > 0) {
            int seq = 0;
            boolean hasParam = false;
            for (DynamicObject parameter : parameterList) {
                parameterType = parameter.getString(PARAMDATATYPE);
                seq = parameter.getInt("seq");
                // Parameter names come from each row's seq, not its loop position; untyped rows
                // are skipped but keep their seq, so typed rows at seq 1 and 3 give
                // "param1,param3".
                parameterName = "param" + seq;
                if (SWCStringUtils.isEmpty(parameterType)) {
                    continue;
                }
                // A comma is placed before every typed parameter except the first. For example,
                // types int, String, int give "int param1,String param2,int param3".
                if (hasParam) {
                    funccode.append(',');
                }
                funccode.append(parameterType).append(' ').append(parameterName);
                hasParam = true;
            }
        }
        // The editor text is read before being overwritten, so the existing body is carried into
        // the new code rather than lost.
        String funcExp = codeEdit.getText();
        funccode.append(") {").append('\n');
        if (StringUtils.isEmpty(funcExp)) {
            // With an empty editor a stub body is generated: "return;" when the type is null,
            // otherwise "return null;", then the closing brace, e.g. "public void f() {\n
            // return;\n}".
            funccode.append(' ').append("return").append(datatype == null ? ";" : " null;").append('\n');
            // 加上函数结尾
            funccode.append('}');
        } else {
            funccode.append(' ').append(FuncDefineSplitHelper.createMethodExp(funcExp));
        }

        codeEdit.setText(funccode.toString());

    }


    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        CodeEdit codeEdit = (CodeEdit) this.getView().getControl(CODEEDIT);
        String value = codeEdit.getText();
        String funcexp = this.getModel().getDataEntity().getString(FUNCEXP);
        // If the editor differs from funcexp, the text is copied into the model and this close is
        // cancelled and invoked again; on that second pass both values match, so the close goes
        // through without repeating.
        if (!SWCStringUtils.equals(value, funcexp)) {
            this.getModel().setValue(FUNCEXP, value);
            event.setCancel(true);
            OperateOption operateOption = OperateOption.create();
            this.getView().invokeOperation("close", operateOption);
        }
    }

}
