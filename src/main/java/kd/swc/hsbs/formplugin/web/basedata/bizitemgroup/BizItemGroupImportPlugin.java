/*
 * Locks the returned import-form options so users cannot change them during a batch import of
 * business item groups.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitemgroup;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.impt.BatchImportPlugin;

public class BizItemGroupImportPlugin extends BatchImportPlugin {

	@Override
	public List<String> getDefaultLockUIs() {
		// 禁止修改导入多系统参数
		List<String> keys = new ArrayList<>();
		keys.add("radiofield1");
		keys.add("radiofield2");
		keys.add("keyfields");
		return keys;
	}
}
