// Replacement for the sibling module's area helper (kd.swc.hsbp): area type ("1" all areas, "2" one country) and the
// country field that goes with it.
package kd.swc.hsbp.business.area;

import kd.bos.orm.query.QFilter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class AreaHelper {
    private static final String AREATYPE = "areatype";
    private static final String COUNTRY = "country";

    /** An empty area type becomes "1" (without a change event); then the country field follows the area type. */
    public static void initAreaTypeAndcountryStatus(IDataModel model, IFormView view) {
        if (SWCStringUtils.isEmpty((String) model.getValue(AREATYPE))) {
            model.beginInit();
            model.setValue(AREATYPE, "1");
            model.endInit();
        }
        setAreaTypeAndcountryStatus(model, view);
    }

    /** Area type "2": country shown and required; otherwise country hidden, optional and cleared. */
    public static void setAreaTypeAndcountryStatus(IDataModel model, IFormView view) {
        boolean country = "2".equals(model.getValue(AREATYPE));
        view.setVisible(country, COUNTRY);
        ((FieldEdit) view.getControl(COUNTRY)).setMustInput(country);
        if (!country && model.getValue(COUNTRY) != null) {
            model.beginInit();
            model.setValue(COUNTRY, null);
            model.endInit();
        }
    }

    /** False when the area type is "2" (one country) and no country is chosen. */
    public static boolean checkArea(kd.bos.dataentity.entity.DynamicObject data) {
        return !"2".equals(data.getString(AREATYPE)) || data.get(COUNTRY) != null;
    }

    /** Yes: the dependent fields are cleared and the country field follows; otherwise the old area type comes back. */
    public static void confirmAfterModifyAraeType(MessageBoxClosedEvent event, IDataModel model, IFormView view,
            String[] fieldKeys, String[] entryKeys) {
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            clear(model, fieldKeys, entryKeys);
        } else {
            model.beginInit();
            model.setValue(AREATYPE, event.getCustomVaule());
            model.endInit();
        }
        setAreaTypeAndcountryStatus(model, view);
    }

    /** Yes: the dependent fields are cleared; otherwise the old country (its id in the custom value) comes back. */
    public static void confirmAfterModifyCountry(MessageBoxClosedEvent event, IDataModel model, IFormView view,
            String[] fieldKeys, String[] entryKeys) {
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            clear(model, fieldKeys, entryKeys);
        } else {
            String old = event.getCustomVaule();
            model.beginInit();
            model.setValue(COUNTRY, SWCStringUtils.isEmpty(old) ? null : Long.valueOf(old));
            model.endInit();
        }
    }

    /** Records usable in a country: those of area type "1" (all areas) and those of area type "2" for that country. */
    public static QFilter addCountryFilter(long countryId) {
        QFilter assigned = new QFilter(AREATYPE, "=", "2").and(new QFilter(COUNTRY, "=", countryId));
        return new QFilter(AREATYPE, "=", "1").or(assigned);
    }

    private static void clear(IDataModel model, String[] fieldKeys, String[] entryKeys) {
        for (String key : fieldKeys == null ? new String[0] : fieldKeys) {
            model.setValue(key, null);
        }
        for (String entry : entryKeys) {
            model.getEntryEntity(entry).clear();
        }
    }

    /** Items of the country, or items of every area (area type "1"). */
    public static QFilter addAreaFilter(long countryId, String areaType) {
        QFilter filter = new QFilter(COUNTRY, "=", countryId);
        filter.or(new QFilter(AREATYPE, "=", "1"));
        return filter;
    }
}
