/*
 * List plugin for sender mailboxes that sets the caption of the bill form opened from the list,
 * using localized text chosen by the form's operation status.
 */
package kd.swc.hsbs.formplugin.web.basedata.mailsender;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.StyleCss;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 发件人邮箱列表插件类
 */
public class MailSenderList extends SWCDataBaseList {
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter bsp = (BillShowParameter) e.getParameter();
		OperationStatus status = bsp.getStatus();
		// Only add-new and edit get their own caption; any other status, such as view, leaves the
		// caption the form already has.
		if (status.equals(OperationStatus.ADDNEW)) {
			String caption = ResManager.loadKDString("添加发件人邮箱", "MailSenderList_0", "swc-hsbs-formplugin",
					new Object[0]);

			bsp.setCaption(caption);
		} else if (status.equals(OperationStatus.EDIT)) {
			String caption = ResManager.loadKDString("发件人邮箱", "MailSenderList_1", "swc-hsbs-formplugin",
					new Object[0]);
			bsp.setCaption(caption);
		}
	}

	private StyleCss setStyleCss(String mWith, String mHight) {
		StyleCss mStyleCss = new StyleCss();
		mStyleCss.setWidth(mWith);
		mStyleCss.setHeight(mHight);
		return mStyleCss;
	}

}
