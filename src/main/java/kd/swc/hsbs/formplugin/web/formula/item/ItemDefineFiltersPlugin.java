/*
 * A filter-condition dialog that is opened from an add or modify action with initial data. It
 * builds the filter grid's columns from the entity named by queryNumber, then restores the saved
 * "datafilter" JSON into the grid. OK serializes the grid's condition into a map under
 * "datafilter" and returns that JSON to the parent, while cancel just closes. Column building
 * keeps only the entity's own or selectable fields. It drops number- and name-style fields of
 * joined or child entities and prefixes child-entity captions with that entity's display name.
 */
package kd.swc.hsbs.formplugin.web.formula.item;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.lang3.ObjectUtils;

public class ItemDefineFiltersPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(ItemDefineFiltersPlugin.class);

    @Override
    public void registerListener(EventObject eventObject) {
        this.addClickListeners("btncancel", "btnok");
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String oper =(String) showParam.getCustomParam("oper");
        // 非编辑(添加or 修改)跳转过来的不需要处理
        if (StringUtils.isBlank(oper) || (!"modify".equals(oper) && !"add".equals(oper))) {
            return;
        }
        // 取出传递的初始化数据
        Object initdata = showParam.getCustomParam("initdata");
        if (initdata == null) {
            return;
        }

        // initdata is read as a map of strings. Columns and the entity number are set before the
        // saved condition is applied, so it lands on a grid already set up for that entity.
        Map<String, String> oldData = (Map) initdata;
        // 初始化过滤条件
        initFilterCondition(oldData.get("queryNumber"));

        Object datafilter = oldData.get("datafilter");

        if (!SWCObjectUtils.isEmpty(datafilter)) {
            setDataFilter(datafilter.toString());
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String oper =(String) showParam.getCustomParam("oper");
        // 非编辑(添加or 修改)跳转过来的不需要处理
        if (StringUtils.isBlank(oper)&& !"modify".equals(oper)&&!"add".equals(oper)) {
            return;
        }
        // 取出传递的初始化数据
        Object initdata = showParam.getCustomParam("initdata");
        if (initdata == null) {
            return;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        // Any IOException or runtime exception while returning is shown as an error, and the
        // dialog stays open because close is only reached after a successful return.
        if ("btnok".equals(key)) {
            try {
                returnDataToParentAndClose();
            } catch (IOException e) {
                this.getView().showErrorNotification(e.getMessage());
            } catch (RuntimeException e){
                this.getView().showErrorNotification(e.getMessage());
            }
        } else if ("btncancel".equals(key)) {
            this.getView().close();
        }
    }

    /**
     * 将取数范围字段数据返回给父表单并且关闭
     * 
     * @throws IOException
     */
    private void returnDataToParentAndClose() throws IOException {
        // data is null when the grid has no filter rows, and it is passed to serialization as it
        // is.
        Map<String, Object> data = this.getDataFilter();

        this.getView().returnDataToParent(SerializationUtils.toJsonString(data));
        this.getView().close();
    }

    /**
     * 取页面过滤数据
     * 
     * @return 数据过滤器数据
     */
    private Map<String, Object> getDataFilter() {
        Map<String, Object> data = new HashMap<>();

        FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        List<SimpleFilterRow> filteList = filterCondition.getFilterRow();
        // Returns null, not an empty map, when the condition has no rows.
        if (filteList == null || filteList.isEmpty()) {
            return null;
        }
        String filterJson = SerializationUtils.toJsonString(filterCondition);
        data.put("datafilter", filterJson);

        return data;
    }

    /**
     * 初始化页面过滤数据
     */
    private void setDataFilter(String dataFilter) {
        // Applies the deserialized condition both as the control value and as the grid state,
        // since getDataFilter later reads the condition back from the state.
        FilterCondition filterCondition =
            SerializationUtils.fromJsonString(dataFilter, FilterCondition.class);
        FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
        filterGrid.SetValue(filterCondition);
        filterGrid.getFilterGridState().setState(filterCondition);
    }

    /**
     * Configures the filter grid for the entity named queryNum: collects candidate columns, entity
     * alias-to-display-name pairs and allowed field names, then filters and relabels the columns
     * before setting them on the grid.
     */
    private void initFilterCondition(String queryNum) {

        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition fc = filterGridState.getFilterCondition();
        // Empties the rows of the grid's current condition; that same emptied condition is set
        // back as the value at the end.
        fc.getFilterRow().clear();//清空上一次过滤条件
        List<Map<String, Object>> filterColumns = new ArrayList<>(10);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(queryNum);
        Map<String,Object> fieldMap =new HashMap<>(16);
        List<String> fieldIds = new ArrayList<>(10);
        //查询实体
        if(dataEntityType instanceof QueryEntityType){
            QueryEntityType queryEntityType =(QueryEntityType) dataEntityType;
            //首先获取过滤字段
            filterColumns = entityTypeUtil.getFilterColumns(queryEntityType);
            //关联实体别名及名称
            List<JoinEntity> childEntities = queryEntityType.getJoinEntitys();
            for(JoinEntity joinEntity:childEntities){
                fieldMap.put(joinEntity.getAlias(),joinEntity.getDisplayName());
            }
            //获取可用过滤字段
            List<QuerySelectField> selectFields = queryEntityType.getSelectFields();
            for(QuerySelectField querySelectField:selectFields){
                fieldIds.add(querySelectField.getAlias());
            }
        }else{
            //其他实体
            filterColumns = entityTypeUtil.getFilterColumns(dataEntityType);

            Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
            allEntities.keySet().forEach(param->{
                fieldMap.put(allEntities.get(param).getAlias(),allEntities.get(param).getDisplayName());
            });

            Map<String, IDataEntityProperty> fieldsMap = dataEntityType.getFields();
            for (Map.Entry<String, IDataEntityProperty> entry : fieldsMap.entrySet()) {
                IDataEntityProperty iDataEntityProperty = entry.getValue();
                if (ObjectUtils.isNotEmpty(iDataEntityProperty)) {
                    fieldIds.add(iDataEntityProperty.getName());
                }
            }
        }
        //最后获取剔除固化字段的过滤字段
        List<Map<String, Object>> filterList = new ArrayList<>(10);
        for(Map<String, Object> map:filterColumns){
            String fieldName =(String) map.get("fieldName");
            // Columns whose fieldName is not among the allowed field names are dropped before any
            // other check.
            if(!fieldIds.contains(fieldName)){
                continue;
            }
            boolean filterTag =false;
            for(Map.Entry<String, Object> entry : fieldMap.entrySet()){
                //剔除明细实体固化字段number、name字段
                if(fieldName.equals(entry.getKey()+".number") || fieldName.equals(entry.getKey()+".name") ){
                    filterTag =true;
                }
                //剔除明细number字段
                String pattern=entry.getKey()+"\\.(\\w)*number";
                boolean isMatch = Pattern.matches(pattern, fieldName);
                if(isMatch){
                    filterTag =true;
                }
                // Caption rewrite example: caption "Entry.Amount" under display name "Salary"
                // becomes "Salary.Amount"; when the caption has no dot, or starts with one, the
                // whole caption is appended, e.g. "SalaryAmount".
                if(fieldName.startsWith(entry.getKey())){//子实体字段
                    //子实体字段caption
                    String fieldCaption =(String) map.get("fieldCaption");
                    //从第一个"."处截取，无"."时取整个caption
                    int index=fieldCaption.indexOf('.')>0?fieldCaption.indexOf('.'):0;
                    String result = fieldCaption.substring(index);
                    //子实体名称拼接截取后的字段caption
                    map.put("fieldCaption",entry.getValue()+result);
                }
            }
            if(!filterTag){
                filterList.add(map);
            }else{
                logger.info("排除过滤字段:%s", map.get("fieldCaption"));
            }
        }
        //赋值过滤字段
        filterGrid.setFilterColumns(filterList);
        filterGrid.setEntityNumber(queryNum);
        filterGrid.SetValue(fc);
        this.getView().updateView("filtergridap");
    }
}
