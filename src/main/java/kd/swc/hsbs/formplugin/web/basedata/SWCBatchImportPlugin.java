/*
 * Adds the two radio fields radiofield1 and radiofield2 to the parent's default list of UI
 * controls that stay locked during import.
 */
package kd.swc.hsbs.formplugin.web.basedata;

import java.util.List;

import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * 通用基础资料导入 插件
 *
 */
public class SWCBatchImportPlugin extends BatchImportPlugin{

	/**
	 * 返回前端更新ui的一些字段,这些字段需要锁死不让编辑,以保证不出错
	 *
	 * @return UI名称
	 */
	@Override
	public List<String> getDefaultLockUIs() {
		List<String> lockViews = super.getDefaultLockUIs();
		// 加锁标记
		lockViews.add("radiofield1");
		lockViews.add("radiofield2");

		return lockViews;
	}

}
