// Stand-in for the platform's base-data field: the listeners that hear its pick list open and close.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormView;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7SelectListeners;
    }

    /** The user clicks the field's F7 button: its pick list opens. */
    public void click() {
        ((FormView) getView()).f7(getKey(), -1);
    }

    /** The "more" of the field's quick search: the pick list opens. */
    public void showMore(String searchValue) {
        click();
    }

    /** The type of the base data the field refers to. */
    public BasedataEntityType getMainEntityType() {
        IDataEntityProperty prop = getView().getModel().getDataEntityType().getAllFields().get(getKey());
        return prop instanceof BasedataProp ? new BasedataEntityType(((BasedataProp) prop).getBaseEntityId()) : null;
    }

    /** The quick-search setting of base data: it searches the number and the name. */
    public FuzzySearch loadLookUpSetting(BasedataEntityType entityType) {
        return new FuzzySearch(java.util.Arrays.asList("number", "name"));
    }
}
