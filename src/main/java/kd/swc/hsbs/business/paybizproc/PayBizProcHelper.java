/*
 * Works on the steps of a pay-process template entry, where each row names one step in
 * paybizaction and its predecessors in prepaybizaction. getEntryPreMap and getEntryNextMap turn
 * the rows into predecessor and successor maps. setNodeLengthDoLoop walks the successor map to
 * give each reachable step its longest path length. viewFlowChart hands the successor map and the
 * step names to the flow-chart form.
 */
package kd.swc.hsbs.business.paybizproc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 算发薪流程模板：分录中步骤的前序、后继关系，步骤距“开始”的长度，以及流程图的打开
 */
public class PayBizProcHelper {

    /**
     * 流程图页面
     */
    private static final String FLOWCHART_FORM = "hsbs_paybizflowchart";

    /**
     * “结束”步骤
     */
    private static final long END_PAY_TASK = 1139088905400819712L;

    /**
     * (步骤ID: 该步骤的前序步骤IDs)，按分录行顺序，每行都有，“开始”的前序为空
     */
    public static Map<Long, List<Long>> getEntryPreMap(DynamicObjectCollection dyColl) {
        Map<Long, List<Long>> preMap = new LinkedHashMap<>(dyColl.size());
        for (DynamicObject dyObj : dyColl) {
            List<Long> preIds = new ArrayList<>(10);
            DynamicObjectCollection preColl = dyObj.getDynamicObjectCollection("prepaybizaction");
            if (preColl != null) {
                for (DynamicObject pre : preColl) {
                    preIds.add(pre.getLong("fbasedataid_id"));
                }
            }
            // If two rows name the same step, the later row's list replaces the earlier one, while
            // the key keeps its first position.
            preMap.put(dyObj.getLong("paybizaction.id"), preIds);
        }
        return preMap;
    }

    /**
     * (步骤ID字符串: 以该步骤为前序的步骤IDs)，按分录行顺序，每行都有，“结束”的后继为空
     */
    public static Map<String, List<Long>> getEntryNextMap(DynamicObjectCollection dyColl) {
        Map<String, List<Long>> nextMap = new LinkedHashMap<>(dyColl.size());
        for (DynamicObject dyObj : dyColl) {
            // The first pass registers every step with an empty list, so the second pass can tell
            // which predecessors belong to the entry. Keys are strings, matching the lookups in
            // setNodeLengthDoLoop.
            nextMap.put(String.valueOf(dyObj.getLong("paybizaction.id")), new ArrayList<>(10));
        }
        for (DynamicObject dyObj : dyColl) {
            long payTaskId = dyObj.getLong("paybizaction.id");
            DynamicObjectCollection preColl = dyObj.getDynamicObjectCollection("prepaybizaction");
            if (preColl == null) {
                continue;
            }
            for (DynamicObject pre : preColl) {
                List<Long> nextIds = nextMap.get(String.valueOf(pre.getLong("fbasedataid_id")));
                // 前序步骤不在分录中时不记后继
                if (nextIds != null && !nextIds.contains(payTaskId)) {
                    // The contains check keeps each successor once, even when a step repeats in
                    // the rows or in a predecessor list.
                    nextIds.add(payTaskId);
                }
            }
        }
        return nextMap;
    }

    /**
     * 递归计算步骤距“开始”的长度（最长路径）：fromId 的后继 nextIds 的长度为 length + 1
     */
    public static void setNodeLengthDoLoop(Long fromId, List<Long> nextIds, Map<String, List<Long>> nextMap,
                                           Map<Long, Integer> nodeLengthMap, int length) {
        // A step that has no entry in nextMap ends the walk.
        if (nextIds == null) {
            return;
        }
        for (Long nextId : nextIds) {
            Integer old = nodeLengthMap.get(nextId);
            // 已有更长的路径时不再向下计算
            if (old != null && old >= length + 1) {
                continue;
            }
            // Example: start S with successors [A, B], and A followed by B. A gets 1 and, through
            // A, B gets 2. When the loop then reaches B directly with length 1, 2 >= 1 holds, so B
            // stays at 2. Values already in the map from earlier calls also cut the walk short.
            nodeLengthMap.put(nextId, length + 1);
            setNodeLengthDoLoop(nextId, nextMap.get(String.valueOf(nextId)), nextMap, nodeLengthMap, length + 1);
        }
    }

    /**
     * 打开流程图：后继关系与各步骤名称作为页面参数
     */
    public static void viewFlowChart(IFormView view, DynamicObjectCollection dyColl, String procName) {
        Map<Long, Map<String, Object>> nodeInfoMap = new LinkedHashMap<>(dyColl.size());
        for (DynamicObject dyObj : dyColl) {
            long payTaskId = dyObj.getLong("paybizaction.id");
            // The end step gets no name entry, though it still appears in the successor map passed
            // alongside.
            if (payTaskId == END_PAY_TASK) {
                continue;
            }
            Map<String, Object> info = new HashMap<>(1);
            info.put("payTaskName", dyObj.getString("paybizaction.name"));
            nodeInfoMap.put(payTaskId, info);
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(FLOWCHART_FORM);
        param.setCaption(procName);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("entry_node_next_map", getEntryNextMap(dyColl));
        param.setCustomParam("entry_node_info_map", nodeInfoMap);
        view.showForm(param);
    }
}
