/*
 * Limits the filter-panel F7 lookups on the category fields to the matching category level. Fields
 * of struinscategoryl1 get level "1", fields of struinscategoryl2 get level "2", and fields of
 * struinscategory get level "3".
 */
package kd.swc.hsbs.formplugin.web.basedata.struinstag;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * <code>StruInsTagList</code>
 * </p>
 * 薪酬结构化数据实例标签列表界面
 */
public class StruInsTagList extends SWCDataBaseList {

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // The name and id keys of each field are both checked, since either key can start the F7
        // lookup. Fields that match none of them keep their existing filters.
        if (SWCStringUtils.equals(args.getFieldName(),"struinscategoryl1.name") || SWCStringUtils.equals(args.getFieldName(),"struinscategoryl1.id")) {
            QFilter filter=new QFilter("categorylevel","=","1");
            args.getQfilters().add(filter);
        } else if (SWCStringUtils.equals(args.getFieldName(),"struinscategoryl2.name")  || SWCStringUtils.equals(args.getFieldName(),"struinscategoryl2.id")) {
            QFilter filter=new QFilter("categorylevel","=","2");
            args.getQfilters().add(filter);
        } else if (SWCStringUtils.equals(args.getFieldName(),"struinscategory.name") || SWCStringUtils.equals(args.getFieldName(),"struinscategory.id")) {
            QFilter filter=new QFilter("categorylevel","=","3");
            args.getQfilters().add(filter);
        }
    }

}
