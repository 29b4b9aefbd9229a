/*
 * Fills the result dialog shown after period generation from the custom parameters passed by its
 * opener. The Boolean operationResult picks one of two layouts. On success the failure panels are
 * hidden and three HTML controls show the start date with the period count, then the date range of
 * the first and of the last generated period. On failure the success panel is hidden and the
 * failure text is shown as passed.
 */
package kd.swc.hsbs.formplugin.web.basedata.cal;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GenerateResultPlugin extends AbstractFormPlugin {
	private static final String TITLE_HTML_AP = "titlehtmlap";
	private static final String FIRST_PERIOD_HTML_AP = "firstperiodhtmlap";
	private static final String LAST_PERIOD_HTML_AP = "lastperiodhtmlap";

	private static final String fcontent = "fcontent";



	@Override
	public void afterCreateNewData(EventObject eventObject) {
		FormShowParameter parameter = getView().getFormShowParameter();
		Label label = this.getControl("head");
		// The title goes into the "head" label; operationResult is unboxed from the custom
		// parameters, so the opener must always supply it.
		label.setText((String)parameter.getCustomParam("title"));
		boolean operationResult = (Boolean)parameter.getCustomParam("operationResult");
		//生成期间成功
		if(operationResult) {
			// Both failure containers are hidden so only the success content remains visible.
			this.getView().setVisible(false,"failflexap","flexpanelap11");
			Object startDate = parameter.getCustomParam("startDate");

			Html titleHtmlAp = this.getControl(TITLE_HTML_AP);
			// MessageFormat fills the translated sentence: {0} opens the wrapping div and span,
			// {1} and {2} are bold spans holding startDate and rowcount, and {3} closes the tags,
			// so a translation may reorder words but must keep all four placeholders.
			titleHtmlAp.setConent(MessageFormat.format(ResManager.loadKDString("{0}自{1}开始生成期间，共{2}期。{3}",
					"GenerateResultPlugin_0", "swc-hsbs-formplugin", new Object[0]),
					"<div style='margin-bottom:4px;'><span style='font-size:14px;color:#666666'>",
					"<span style='font-family: MicrosoftYaHei-Bold;font-size:14px;font-weight: bold;margin-left: 5px;margin-right: 5px;color:#212121'>"+startDate+"</span>",
					"<span style='font-family: MicrosoftYaHei-Bold;font-size:14px;font-weight: bold;margin-left: 5px;margin-right: 5px;color:#212121'>"+parameter.getCustomParam("rowcount")+"</span>","</span></div>"));

			Html firstPeriodHtmlAp = this.getControl(FIRST_PERIOD_HTML_AP);
			// Each period map needs startdate and enddate keys; the control shows them joined by a
			// tilde, start~end.
			Map<String,String> firstPeriod = (Map<String, String>)parameter.getCustomParam("firstPeriod");
			firstPeriodHtmlAp.setConent("<div style='margin-bottom:4px;color:#212121'><span style='font-family: MicrosoftYaHei-Bold;font-weight: bold;font-size:16px;color:#212121'>"
					+firstPeriod.get("startdate")+'~'+
					"</span><span style='font-family: MicrosoftYaHei-Bold;font-weight: bold;font-size:16px;color:#212121'>"
					+firstPeriod.get("enddate")+"</span></span></div>");

			Html lastPeriodHtmlAp =this.getControl(LAST_PERIOD_HTML_AP);
			Map<String,String> lastPeriod = (Map<String, String>)parameter.getCustomParam("lastPeriod");
			lastPeriodHtmlAp.setConent("<div style='margin-bottom:4px;color:#212121'><span style='font-family: MicrosoftYaHei-Bold;font-weight: bold;font-size:16px;color:#212121'>"
					+lastPeriod.get("startdate")+'~'+
					"</span><span style='font-family: MicrosoftYaHei-Bold;font-weight: bold;font-size:16px;color:#212121'>"
					+lastPeriod.get("enddate")+"</span></span></div>");


		}else{//生成期间失败
			// Only the success container is hidden; the failure layout stays as designed.
			getView().setVisible(false,"successfelxap");


			Html content= this.getControl(fcontent);
			// The failure text goes into the fcontent HTML control exactly as passed in
			// failMessages.
			content.setConent((String)parameter.getCustomParam("failMessages"));
		}
	}





}
