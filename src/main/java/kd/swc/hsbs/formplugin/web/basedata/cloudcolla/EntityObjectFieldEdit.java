/*
 * Field-picker dialog that lists the fields of one entity and returns the chosen field keys. On
 * creation it reads an entity number and a list of already-selected keys from the opener's custom
 * parameters. It then fills the entry grid with one row per field from that entity's metadata,
 * skipping keys the opener already holds. On OK it collects the field keys of the highlighted
 * rows, returns them to the parent view as a list of strings and closes.
 */
package kd.swc.hsbs.formplugin.web.basedata.cloudcolla;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;

/**
 * 云协作操作信息-实体字段选择器界面
 */
public class EntityObjectFieldEdit extends AbstractFormPlugin {

	/**实体字段key*/
	private static final String FIELD_KEY = "fieldkey";
	/**实体字段名称*/
	private static final String FIELD_NAME = "fieldname";
	/**实体字段类型*/
	private static final String FIELD_TYPE = "fieldtype";
	/**实体字段引用*/
	private static final String FIELD_REF = "fieldref";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// click acts only on btnok, so the button must be registered here or OK does nothing.
		this.addClickListeners("btnok");
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		// The key "entiytObject" is read exactly as spelled, so the opener must use the same
		// spelling.
		String entiytObject = (String) params.get("entiytObject");
		@SuppressWarnings("unchecked")
		List<String> selectedKeys = (List<String>) params.get("selectedKeys");
		this.initEntryRow(entiytObject, selectedKeys);
	}
	
	@Override
    public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if(source instanceof Button) {
			String key = ((Button)source).getKey();
			if("btnok".equals(key)) {
				EntryGrid entryGrid = this.getControl("entryentity");
				// The returned indexes are used directly as positions in the entry collection read
				// on the next line.
				int[] selectRowIndexArray=entryGrid.getSelectRows();
				DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("entryentity");
				List<String> selectedFieldKeys = new ArrayList<>(10);
				// When no row is selected, an empty list is still returned and the dialog still
				// closes.
				if(null != selectRowIndexArray && selectRowIndexArray.length > 0){
					for(int index : selectRowIndexArray) {
						selectedFieldKeys.add(entryEntities.get(index).getString(FIELD_KEY));
					}
		        }
				this.getView().returnDataToParent(selectedFieldKeys);
		        this.getView().close();
			}
		}
	}
	
	
	/**
	 * 初始化分录参数
	 * @param entityNumber
	 */
	private void initEntryRow(String entityNumber,List<String> selectedKeys) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Rows are built between beginInit and endInit. updateView then refreshes the grid once so
		// the client shows them.
		model.beginInit();
		// The setter starts with no declared columns; setEntry supplies values by column name and
		// row index.
		TableValueSetter setter = new TableValueSetter(new String[0]);
		this.setEntry(entityNumber,selectedKeys, setter);

		model.batchCreateNewEntryRow("entryentity", setter);
		model.endInit();
		this.getView().updateView("entryentity");
	}
	
	/**
	 * 设置云协作分录参数
	 * @param setter
	 */
	private void setEntry(String entityNumber,List<String> selectedKeys,TableValueSetter setter) {
		MainEntityType  entityType =  EntityMetadataCache.getDataEntityType(entityNumber);
		Map<String, IDataEntityProperty> fieldMap =  entityType.getAllFields();
		boolean selectedKeysNotEmpty = CollectionUtils.isNotEmpty(selectedKeys);
		// i advances only for rows actually written, so skipped fields leave no gaps. For example,
		// fields a, b and c with b selected give row 0 = a and row 1 = c.
		int i = 0;
		for(Map.Entry<String, IDataEntityProperty> entry: fieldMap.entrySet()) {
			IDataEntityProperty prop = entry.getValue();
			// When selectedKeys is null or empty, every field of the entity is listed.
			if(selectedKeysNotEmpty 
					&& selectedKeys.contains(entry.getKey())) {
				continue;
			}
			
			// The field key doubles as the row id.
			setter.set("id", entry.getKey(), i);
			setter.set(FIELD_KEY, entry.getKey(), i);
			setter.set(FIELD_NAME, prop.getDisplayName().toString(), i);
			setter.set(FIELD_TYPE, prop.getPropertyType().getName(), i);
			// Only base data properties get a referenced entity id; other rows leave fieldref
			// unset.
			if(prop instanceof BasedataProp) {
				//基础资料类型需要设置所关联实体类型
				setter.set(FIELD_REF, ((BasedataProp)prop).getBaseEntityId(), i);
			}
			i++;
		}
	}
	
}
