/*
 * Edit form plugin for sender mailboxes that keeps the stored secret out of the visible entry
 * field. After binding, the entry field shows the real secret only when status is "A" and a fixed
 * mask otherwise. On save, the entry value is copied to the stored field unless it is still the
 * mask.
 */
package kd.swc.hsbs.formplugin.web.basedata.mailsender;

import java.util.EventObject;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 发件人邮箱修改插件类
 */
public class MailSenderEdit extends SWCDataBaseEdit {

	private static final String KEY_SECRETFIELD = "passwordfield";

	//邮箱秘钥字段，保存时由passwordfield字段的值写入
	private static final String KEY_EMAILSECRET = "emailpassword";

	// The mask shown in place of a stored secret.
	private static final String SECRET_MASK = "●●●●●●";

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		TextEdit secretfield = this.getView().getControl(KEY_SECRETFIELD);
		secretfield.setMustInput(true);
	}

	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		String status = getModel().getDataEntity().getString("status");
		String password = getModel().getDataEntity().getString(KEY_EMAILSECRET);
		if (!"A".equals(status)) {
			password = SECRET_MASK;
		}
		// Filling the entry field marks the model as changed, hence the reset that follows, so
		// merely opening a record is not treated as an edit.
		getModel().setValue(KEY_SECRETFIELD, password);
		// 清空datachanged状态
		this.getModel().setDataChanged(false);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		if (formOperate.getOperateKey().equals("save")) {
			String pwd = getModel().getDataEntity().getString(KEY_SECRETFIELD);
			// Every save copies the entry field into the stored secret field, unless it still holds the display mask.
			if (!SECRET_MASK.equals(pwd)) {
				getModel().setValue(KEY_EMAILSECRET, pwd);
			}
			String email = getModel().getDataEntity().getString("emailaddress");
			// The record's number is kept equal to its email address, so a changed address
			// renumbers the record on the next save.
			getModel().setValue("number", email);
		}
	}

}
