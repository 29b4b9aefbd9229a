/*
 * Renders a pay business process as mxGraph XML for the workflow designer. getDesignerInitData
 * reads a successor map and a node info map from the show parameters and hands them to
 * getGraphXml. getGraphXml writes the root cells, a start node, the task nodes row by row, an end
 * node below them, and then the edges. setPayTaskRowMap assigns rows by walking successors outward
 * from the start key. paintDynamicNode returns the task-to-cell-id map and the row count that the
 * end node's position and paintLine both need, so nodes must be written before lines.
 */
package kd.swc.hsbs.formplugin.web.basedata.paybizproc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.design.plugin.IWorkflowDesigner;

/**
 * 发薪业务流程图插件
 */
public class PayBizProcFlowchartPlugin extends AbstractFormPlugin implements IWorkflowDesigner {
    /**
     * 薪酬业务任务ID与（流程图）节点ID对应关系
     */
    private static final String PAYTASKID_NODEID_MAP = "payTaskIdNodeIdMap";
    /**
     * 流程图层数
     */
    private static final String FLOWCHART_ROW_COUNT = "flowchartRowCount";

    /**
     * 设计器初始化数据
     *
     * @param params 设计器参数
     * @return 包含流程图xml的数据
     */
    @Override
    public Map<String, Object> getDesignerInitData(Map<String, Object> params) {
        // Only the flowchart bill gets a graph_xml entry; any other billId returns this empty map.
        Map<String, Object> data = new HashMap<>(1);
        if ("hsbs_paybizflowchart".equals(params.get("billId"))) {
            // 进入流程图插件
            Map<String, List<Long>> nodeNextMap = null;
            Map<Long, Map<String, Object>> nodeInfoMap = null;
            try {
                // The casts are unchecked. nodeNextMap must key task ids as strings to lists of
                // successor ids, and nodeInfoMap must key task ids to maps carrying payTaskName.
                nodeNextMap = (Map<String, List<Long>>) getView().getFormShowParameter().getCustomParam(
                        "entry_node_next_map");
                nodeInfoMap = (Map<Long, Map<String, Object>>) getView().getFormShowParameter().getCustomParam(
                        "entry_node_info_map");
                // 获取XML数据
                data.put("graph_xml", this.getGraphXml(nodeNextMap, nodeInfoMap));
            } catch (Exception e) {
                // On any failure the stack trace is shown on the parent view, and sendFormAction
                // delivers that to the client before this view closes. The exception is still
                // rethrown so the caller sees it.
                IFormView parentView = this.getView().getParentView();
                StackTraceElement[] stackTraces = e.getStackTrace();
                StringBuilder msg = new StringBuilder();
                // Null trace elements are skipped, and each remaining element starts on its own
                // CRLF line.
                for (StackTraceElement stackTrace : stackTraces) {
                    if (stackTrace != null) {
                        msg.append("\r\n").append(stackTrace);
                    }
                }
                parentView.showErrMessage(msg.toString(), e.toString());
                getView().sendFormAction(parentView);
                getView().close();
                throw e;
            }
        }
        return data;
    }

    /**
     * 根据nodeNextMap，生成xml格式的流程图数据
     *
     * @param nodeNextMap 节点下一步节点数据
     * @param nodeInfoMap 节点信息数据
     * @return 流程图xml
     */
    public String getGraphXml(Map<String, List<Long>> nodeNextMap, Map<Long, Map<String, Object>> nodeInfoMap) {
        // 创建根节点
        // 绘图节点0
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        xml.append("<mxGraphModel grid=\"0\">");
        xml.append("    <root>");
        // node_0 is the root cell, and node_1 is the diagram cell that every node and line below
        // names as its parent.
        xml.append("        <mxCell id=\"node_0\" />");
        xml.append("        <mxCell id=\"node_1\" type=\"Diagram\" parent=\"node_0\">");
        xml.append("            <Object process_id=\"hsbs_paybizflowchart\" as=\"properties\" />");
        xml.append("        </mxCell>");

        //绘制开始节点
        String startNodeId = "hsbs_paybizflowchart_StartSignalEvent";
        String startNodeName = ResManager.loadKDString("开始", "PayBizProcFlowchartPlugin_0",
                "swc-hsbs-formplugin", new Object[0]);
        String startNodeStyle = "shape=ierp.bpmn.StartSignalEvent_TRAVERSED;whiteSpace=wrap;spacingLeft=50;spacingRight=10;overflow=hidden;";
        // The start and end nodes share width and X, so they line up on one vertical axis.
        double startNodeWidth = 115;
        double startNodeHight = 45;
        double startNodeX = 356;
        double startNodeY = 0;
        String startNodeOneStr = getOneNodeStr(startNodeId, startNodeName, startNodeStyle, "StartSignalEvent",
                "node_1", 1, false, startNodeWidth, startNodeHight, startNodeX, startNodeY);
        xml.append(startNodeOneStr);
        //绘制动态节点
        Map<String, Object> nodeParams = paintDynamicNode(xml, nodeNextMap, nodeInfoMap, startNodeWidth, startNodeHight,
                startNodeX - 17.5, startNodeY);
        // The row count includes the start node's row and the row the end node lands in.
        int nodeRowNum = (int) nodeParams.get(FLOWCHART_ROW_COUNT);

        //绘制结束节点
        String endNodeId = "hsbs_paybizflowchart_EndNoneEvent";
        String endNodeName = ResManager.loadKDString("结束", "PayBizProcFlowchartPlugin_1",
                "swc-hsbs-formplugin", new Object[0]);
        String endNodeStyle = "shape=ierp.bpmn.EndNoneEvent_TRAVERSED;whiteSpace=wrap;spacingLeft=50;spacingRight=10;overflow=hidden;";
        double endNodeWidth = 115;
        double endNodeHight = 45;
        double endNodeX = 356;
        // Rows are 130 apart and the end node takes the last row. With 4 rows it gets y = 390, the
        // same y that paintDynamicNode gives row index 3.
        double endNodeY = 130 * (nodeRowNum - 1);
        String endNodeOneStr = getOneNodeStr(endNodeId, endNodeName, endNodeStyle, "EndNoneEvent",
                "node_1", 1, false, endNodeWidth, endNodeHight, endNodeX, endNodeY);
        xml.append(endNodeOneStr);

        // 绘制线
        paintLine(nodeNextMap, xml, startNodeId, nodeParams, endNodeId);

        xml.append("    </root>");
        xml.append("</mxGraphModel>");
        return xml.toString();
    }

    /**
     * 获取xml对应节点次描述
     *
     * @param id        节点id
     * @param value     节点名称
     * @param style     样式
     * @param type      具体类型
     * @param parent    父节点id
     * @param vertex    是否是节点
     * @param clickable 是否可点击
     * @param width     宽
     * @param height    高
     * @param xPoint    横坐标值
     * @param yPoint    纵坐标值
     * @return 节点xml
     */
    private String getOneNodeStr(String id, String value, String style, String type, String parent, int vertex,
                                 boolean clickable, double width, double height, double xPoint, double yPoint) {
        StringBuilder nodeStr = new StringBuilder();
        // Numbers are appended as doubles, so width 150 is written as "150.0". Only the value
        // attribute is escaped.
        nodeStr.append("        <mxCell id=\"").append(id).append("\" ");
        nodeStr.append("value=\"").append(escapeXml(value)).append("\" ");
        nodeStr.append("style=\"").append(style).append("\" ");
        nodeStr.append("type=\"").append(type).append("\" ");
        nodeStr.append("parent=\"").append(parent).append("\" ");
        nodeStr.append("vertex=\"").append(vertex).append("\" ");
        nodeStr.append("clickable=\"").append(clickable).append("\">");
        nodeStr.append("            <Object paramName=\"paramValue\" as=\"properties\" />");
        nodeStr.append("            <mxGeometry width=\"").append(width).append("\" ");
        nodeStr.append("height=\"").append(height).append("\" ");
        nodeStr.append("x=\"").append(xPoint).append("\" ");
        nodeStr.append("y=\"").append(yPoint).append("\" ");
        nodeStr.append("as=\"").append("geometry").append("\"/>");
        nodeStr.append("        </mxCell>");
        return nodeStr.toString();
    }

    /**
     * 对xml属性值中的特殊字符进行转义
     *
     * @param value 原始值
     * @return 转义后的值
     */
    private String escapeXml(String value) {
        // A null name stays null, and StringBuilder then writes the text "null" into the
        // attribute.
        if (value == null) {
            return null;
        }
        // & must be replaced first; replacing it later would turn the & of &lt; and the other
        // entities into &amp;. Only the value attribute is escaped, while id and style are
        // appended as given.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }


    /**
     * 获取xml对应线的描述
     */
    private String getOneLineStr(String id, String style, String type, String parent, int edge, String source,
                                 String target, String kneePoint) {
        StringBuilder lineStr = new StringBuilder();
        // Source and target must be ids of cells written elsewhere in the graph. A task missing
        // from the id map yields a null id, written as "null".
        lineStr.append("        <mxCell id=\"").append(id).append("\" ");
        lineStr.append("style=\"").append(style).append("\" ");
        lineStr.append("type=\"").append(type).append("\" ");
        lineStr.append("parent=\"").append(parent).append("\" ");
        lineStr.append("edge=\"").append(edge).append("\" ");
        lineStr.append("source=\"").append(source).append("\" ");
        lineStr.append("target=\"").append(target).append("\">");
        lineStr.append("<mxGeometry relative=\"1\" as=\"geometry\" />");
        lineStr.append("        </mxCell>");
        return lineStr.toString();
    }

    /**
     * 给定已知的绘制数据，绘制线
     *
     * @param nodeNextMap  序号对应下一序号数据
     * @param xml          xml构造器
     * @param startNodeId  开始节点id
     * @param nodeParams   薪酬业务任务id与节点（流程图）id对应数据
     * @param endNodeId    结束节点id
     */
    private void paintLine(Map<String, List<Long>> nodeNextMap, StringBuilder xml, String startNodeId,
                           Map<String, Object> nodeParams, String endNodeId) {
        // This adds to the map returned by paintDynamicNode, adding the start and end keys so that
        // edges leaving the start or entering the end resolve to those two cell ids.
        Map<Long, String> nodeIdMap = (Map<Long, String>) nodeParams.get(PAYTASKID_NODEID_MAP);
        // 开始节点、结束节点的固定ID
        nodeIdMap.put(1139088596750377984L, startNodeId);
        nodeIdMap.put(1139088905400819712L, endNodeId);
        // The counter spans all entries, so SequenceFlow ids stay unique across the whole graph
        // and start at SequenceFlow1.
        int lineCount = 1;
        String FLOWCHART_LINE_STYLE = "edgeStyle=orthogonalEdgeStyle;rounded=1;html=1;jettySize=auto;orthogonalLoop=1;strokeColor=#7F93BC;";
        for (Map.Entry<String, List<Long>> entry : nodeNextMap.entrySet()) {
            Long payTaskId = Long.valueOf(entry.getKey());
            List<Long> subPayTaskIds = entry.getValue();
            String sourceId = nodeIdMap.get(payTaskId);
            String lineIdPre = "hsbs_paybizflowchart_SequenceFlow";
            for (int i = 0; i < subPayTaskIds.size(); i++) {
                Long subPayTaskId = subPayTaskIds.get(i);
                String targetId = nodeIdMap.get(subPayTaskId);
                String lineId = lineIdPre + lineCount;
                // Each edge leaves the bottom centre of its source and enters the top centre of
                // its target, matching the top-to-bottom row layout.
                String lineStyle = FLOWCHART_LINE_STYLE + "exitX=0.5;exitY=1;entryX=0.5;entryY=0";
                // 目前不考虑节点间线路交叉重叠，故不设置kneePoint
                String kneePoint = "";
                String oneLineMsg = getOneLineStr(lineId, lineStyle, "SequenceFlow", "node_1", 1, sourceId, targetId, kneePoint);
                xml.append(oneLineMsg);
                lineCount += 1;
            }
        }
    }

    /**
     * 绘制动态节点数据
     *
     * @param xml          xml构造器
     * @param nodeNextMap  序号对应下一序号数据
     * @param nodeInfoMap  序号对应节点信息数据（薪酬业务任务名称）
     * @param startWidth   开始节点宽度
     * @param startHight   开始节点高
     * @param startNodeX   开始节点的x点
     * @param startNodeY   开始节点的y点
     * @return 薪酬业务任务id与节点（流程图）id对应数据
     */
    private Map<String, Object> paintDynamicNode(StringBuilder xml, Map<String, List<Long>> nodeNextMap,
                                                 Map<Long, Map<String, Object>> nodeInfoMap, double startWidth, double startHight,
                                                 double startNodeX, double startNodeY) {
        // 1.组装节点的序号数据
        Map<Long, Integer> payTaskRowMap = new LinkedHashMap<>(nodeNextMap.size());
        // The returned total includes the start node's row.
        int totalRowNum = setPayTaskRowMap(nodeNextMap, payTaskRowMap);
        // 2.根据序号分组绘制节点
        List<List<Long>> batchSortedPayTaskIdList = getBatchSortedPayTaskIdList(payTaskRowMap, totalRowNum);
        Map<String, Object> result = new HashMap<>(2);
        Map<Long, String> nodeIdMap = new HashMap<>(nodeNextMap.size());
        int count = 0;
        // Starts at 1 because index 0 holds only the start node, which getGraphXml draws itself.
        for (int i = 1; i < batchSortedPayTaskIdList.size(); i++) {
            List<Long> payTaskIds = batchSortedPayTaskIdList.get(i);
            int size = payTaskIds.size();
            // Columns are 200 apart (width + 50). With 3 tasks in a row, j = 0, 1, 2 give offsets
            // -200, 0 and +200. With 2 tasks they give -200 and +200, and 4 tasks give -400, -200,
            // +200, +400, so even rows leave the centre column empty.
            int middleColumn = size / 2;
            boolean isOdd = size % 2 != 0;
            for (int j = 0; j < size; j++) {
                Long payTaskId = payTaskIds.get(j);
                //防止重复绘制结束节点
                if (1139088905400819712L != payTaskId.longValue()) {
                    // count numbers the AutoTask ids from 1 in row order, and left to right within
                    // a row.
                    count++;
                    // Every task placed in a row other than the end node needs an entry here with
                    // a payTaskName.
                    Map<String, Object> payTaskInfo = nodeInfoMap.get(payTaskId);
                    String payTaskName = (String) payTaskInfo.get("payTaskName");
                    String id = "hsbs_paybizflowchart_AutoTask" + count;
                    String style = "shape=ierp.bpmn.AutoTask_TRAVERSED;whiteSpace=wrap;spacingLeft=50;spacingRight=10;overflow=hidden;";
                    double width = 150;
                    double hight = 45;
                    //坐标原则：按开始节点为中心，列数（含开始结束节点）奇数，从开始节点开始左右依次列出数据；偶数，从开始节点的左侧列出数据
                    double xPoint;
                    if (isOdd) {
                        if (j < middleColumn) {
                            xPoint = startNodeX - ((middleColumn - j) * (width + 50));
                        } else {
                            xPoint = startNodeX + ((j - middleColumn) * (width + 50));
                        }
                    } else {
                        if (j < middleColumn) {
                            xPoint = startNodeX - ((middleColumn - j) * (width + 50));
                        } else {
                            xPoint = startNodeX + ((j - middleColumn + 1) * (width + 50));
                        }
                    }
                    // Row i sits 130 * i below the start node; the end node uses the same spacing.
                    double yPoint = startNodeY + i * 130;
                    String oneNodeMsg = getOneNodeStr(id, payTaskName, style, "AutoTask",
                            "node_1", 1, false, width, hight, xPoint, yPoint);
                    xml.append(oneNodeMsg);
                    nodeIdMap.put(payTaskId, id);
                }
            }
        }
        result.put(PAYTASKID_NODEID_MAP, nodeIdMap);
        result.put(FLOWCHART_ROW_COUNT, totalRowNum);
        return result;
    }


    /**
     * 处理自定义业务事件
     *
     * @param type  事件类型
     * @param param 事件参数
     */
    @Override
    public void handleCustomEvent(String type, Map<String, Object> param) {
        // Only downloadFlowChart is handled; every other event type is ignored.
        if ("downloadFlowChart".equals(type)) {
            // 下载
            this.getView().showTipNotification(ResManager.loadKDString("暂不支持下载流程图。", "PayBizProcFlowchartPlugin_2",
                    "swc-hsbs-formplugin", new Object[0]));
        }
    }

    /**
     * 设置节点的层数，针对处理好的节点，进行分组操作，获取层数
     *
     * @param nodeNextMap  序号对应下一序号数据
     * @param payTaskRowMap 薪酬业务任务所处的层序号
     * @return 总层数
     */
    private int setPayTaskRowMap(Map<String, List<Long>> nodeNextMap, Map<Long, Integer> payTaskRowMap) {
        int rowNum = 0;
        // 开始节点的固定ID处于第一层
        payTaskRowMap.put(1139088596750377984L, ++rowNum);
        // Both lists are copies, so the remove and addAll calls in the loop leave nodeNextMap's
        // own lists untouched.
        List<Long> needSetRowPayTasks = new ArrayList<>(nodeNextMap.get(String.valueOf(1139088596750377984L)));
        List<Long> nextPayTasks = new ArrayList<>(needSetRowPayTasks);
        return setNodeMapInfoDoLoop(nodeNextMap, payTaskRowMap, needSetRowPayTasks, nextPayTasks, rowNum);
    }

    /**
     * 设置节点的层数的递归循环体，针对处理好的节点，进行分组操作
     *
     * @param nodeNextMap   序号对应下一序号数据
     * @param result        结果
     * @param needSetRowPayTasks 需要进行后续排序的数据
     * @param nextPayTasks  下一步循环体的数据
     * @param rowNum        当前循环的层数
     * @return 总层数
     */
    private int setNodeMapInfoDoLoop(Map<String, List<Long>> nodeNextMap, Map<Long, Integer> result,
                                     List<Long> needSetRowPayTasks, List<Long> nextPayTasks, int rowNum) {
        // Each call fills exactly one row, the one after the caller's.
        rowNum += 1;
        //排序
        for (Long payTaskId : nextPayTasks) {
            // put overwrites, so a task reached again in a later round ends with the deeper row.
            // LinkedHashMap keeps each task at its first insertion position.
            result.put(payTaskId, rowNum);
            //删除已排序的数据
            needSetRowPayTasks.remove(payTaskId);
            //填充排序后可排序的数据
            needSetRowPayTasks.addAll(nodeNextMap.get(String.valueOf(payTaskId)));
        }
        //递归结束条件
        if (needSetRowPayTasks.isEmpty()) {
            return rowNum;
        }
        //递归下一层
        rowNum = setNodeMapInfoDoLoop(nodeNextMap, result, needSetRowPayTasks, new ArrayList<>(needSetRowPayTasks), rowNum);
        return rowNum;
    }

    /**
     * 根据行数对节点信息进行分组
     *
     * @param payTaskRowMap 节点处在流程图中的行数
     * @param totalRowNum   流程图行数
     * @return 按行分组的节点
     */
    private List<List<Long>> getBatchSortedPayTaskIdList(Map<Long, Integer> payTaskRowMap, int totalRowNum) {
        // Index i holds the tasks of row i + 1, kept in the map's insertion order. Each row
        // rescans the whole map, and a row with no tasks yields an empty list.
        List<List<Long>> batchSortedPayTaskIdList = new ArrayList<>(totalRowNum);
        for (int i = 0; i < totalRowNum; i++) {
            List<Long> rowPayTasks = new ArrayList<>(10);
            for (Map.Entry<Long, Integer> entry : payTaskRowMap.entrySet()) {
                // The Integer is unboxed here, so the rows are compared by number.
                if (entry.getValue() == (i + 1)) {
                    rowPayTasks.add(entry.getKey());
                }
            }
            batchSortedPayTaskIdList.add(rowPayTasks);
        }
        return batchSortedPayTaskIdList;
    }

}
