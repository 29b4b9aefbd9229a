/*
 * Export hook that, for each queried row, rounds the stored maxvalue and minvalue HALF_UP to the
 * row's scalelimit, or to 10 places when scalelimit is empty. It writes the results as plain text
 * into inputmaxval and inputminval.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

/**
 * 导出时按小数位数（默认10位）格式化最大、最小输入值
 */
public class AttBizItemExportPlugin implements HRExportPlugin {

    @Override
    public void afterQueryData(AfterQueryDataEventArgs args) {
        // 查询出来的数据
        List<DynamicObject> dataList = args.getDataList();
        for (DynamicObject row : dataList) {
            String scaleLimit = row.getString("scalelimit");
            int scale = 10;
            if (StringUtils.isNotEmpty(scaleLimit)) {
                scale = Integer.parseInt(scaleLimit);
            }
            BigDecimal maxValue = row.getBigDecimal("maxvalue");
            BigDecimal minValue = row.getBigDecimal("minvalue");
            // A bound is rewritten only when its null flag is unset and a value exists. For
            // example, maxvalue 7.126 with scalelimit "2" exports "7.13"; otherwise the queried
            // column stays as it is.
            if (!row.getBoolean("ismaxvalnull") && maxValue != null) {
                row.set("inputmaxval", maxValue.setScale(scale, RoundingMode.HALF_UP).toPlainString());
            }

            if (!row.getBoolean("isminvalnull") && minValue != null) {
                row.set("inputminval", minValue.setScale(scale, RoundingMode.HALF_UP).toPlainString());
            }
        }

    }
}
