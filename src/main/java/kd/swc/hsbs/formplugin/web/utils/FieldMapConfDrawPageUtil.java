/*
 * Builds the layout metadata for the field-mapping configuration page: flex panels, labels and
 * images made with the platform builders, for single unmapped field rows and for mapped
 * source–target pairs. A mapped pair is an outer row holding a source panel, a cable panel (line,
 * icon, line) and a target panel. Every field panel gets its entity name, field name, type name
 * and extension badge from doCombine. The selected and unselected variants differ only in colours
 * and the cable icon. Control keys are made from prefixes joined by "#", so callers can rebuild a
 * panel's key through getMappedLabelFlexKey or getUnmappedFlexKey.
 */
package kd.swc.hsbs.formplugin.web.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.model.MultiLangEnumBridge;
import kd.swc.hsbp.common.control.SWCFlexPanelAp;
import kd.swc.hsbp.common.control.SWCImageAp;
import kd.swc.hsbp.common.control.SWCLabelAp;
import kd.swc.hsbs.common.vo.FieldMapLabelEntity;

/**
 * @description 映射配置界面绘制
 */
public class FieldMapConfDrawPageUtil {
    /**
     * Border styles are "1px_solid_" followed by a colour, e.g. BLUE_SOLID_BORDER is
     * "1px_solid_#5582F3"; combineMappedFieldAp and buildIsExtendField repeat the same
     * concatenation inline.
     */
    private static final String SOLID_1PX = "1px_solid_";
    private static final String COLOR_INVISIBLE = "rgba(86,170,255,0)";
    public static final String COLOR_BLUE = "#5582F3";
    private static final String BLUE_SOLID_BORDER = SOLID_1PX + COLOR_BLUE;
    public static final String COLOR_GRAY = "#CCCCCC";
    private static final String GRAY_SOLID_BORDER = SOLID_1PX + COLOR_GRAY;
    public static final String COLOR_GREEN = "#18BC71";
    public static final String COLOR_BLACK = "#000000";
    private static final String GREEN_SOLID_BORDER = SOLID_1PX + COLOR_GREEN;
    public static final String COLOR_LIGHT_GREEN = "rgba(24,188,113,0.1)";
    /**
     * Key prefixes nest by appending letters: unmapped rows start with "flex_fieldum", mapped pair
     * rows with "flex_fieldmm" and the source and target halves of a pair with "flex_fieldms", so
     * a key's prefix tells which kind of panel it is.
     */
    private static final String FIELDFLEX_PREFIX = "flex_field";
    public static final String FIELDFLEXUNMAPPED_PREFIX = FIELDFLEX_PREFIX + "um";
    public static final String FIELDFLEXMAPPED_PREFIX = FIELDFLEX_PREFIX + "m";
    public static final String FIELDFLEXMAPPEDMAIN_PREFIX = FIELDFLEXMAPPED_PREFIX + "m";
    public static final String FIELDFLEXMAPPEDSUB_PREFIX = FIELDFLEXMAPPED_PREFIX + "s";
    private static final String LABEL = "lbl_";
    private static final String TABLE_NAME = "tn";
    private static final String FIELD_NAME = "fn";
    private static final String FIELD_TYPE = "ft";
    private static final String FIELD_ISEXTEND = "ext";
    private static final String FIELD_ISPRE = "pre";
    public static final String SOURCE = "source";
    public static final String TARGET = "target";
    private static final String CABLE = "cable";
    private static final String LINE_LEFT = "line_left_";
    private static final String LINE_RIGHT = "line_right_";
    private static final String UNMAP_IMAGE_URL = "/icons/pc/other/hr_gl_24_24.png";
    private static final String MAPPED_IMAGE_URL = "/icons/pc/other/hr_glxz_24_24.png";
    private static final String BACKGROUND_COLOR = "#FBFBFC";

    /**
     * Both maps are keyed by the Java class name of a field's value type, covering primitives and
     * their wrappers, and are wrapped unmodifiable once the static block has filled them.
     */
    public static final Map<String, MultiLangEnumBridge> FIELD_TYPE_MAP;
    public static final Map<String, String> FIELD_TYPE_VLUE_MAP;

    static {
        // Capacity 16 with load factor 0.95 gives a resize threshold of 15, above the 13 entries
        // added here. float, Float and BigDecimal share one resource entry, as do int and Integer,
        // long and Long, boolean and Boolean, so each group shows the same localized name.
        Map<String, MultiLangEnumBridge> fieldTypeNameMap = new HashMap<>(16, 0.95F);
        fieldTypeNameMap.put("kd.bos.dataentity.entity.ILocaleString", new MultiLangEnumBridge("多语言文本",
            "FieldMapConfDrawPageUtil_0", "swc-hsbs-formplugin"));
        fieldTypeNameMap.put("java.lang.String", new MultiLangEnumBridge("文本",
            "FieldMapConfDrawPageUtil_1", "swc-hsbs-formplugin"));
        fieldTypeNameMap.put("java.util.Date",
            new MultiLangEnumBridge("时间", "FieldMapConfDrawPageUtil_3", "swc-hsbs-formplugin"));
        fieldTypeNameMap.put("boolean", new MultiLangEnumBridge("布尔值",
            "FieldMapConfDrawPageUtil_2", "swc-hsbs-formplugin"));
        fieldTypeNameMap.put("long", new MultiLangEnumBridge("长整数",
            "FieldMapConfDrawPageUtil_6", "swc-hsbs-formplugin"));
        fieldTypeNameMap.put("int", new MultiLangEnumBridge("整数",
            "FieldMapConfDrawPageUtil_7", "swc-hsbs-formplugin"));
        fieldTypeNameMap.put("float", new MultiLangEnumBridge("小数",
            "FieldMapConfDrawPageUtil_5", "swc-hsbs-formplugin"));
        fieldTypeNameMap.put("java.math.BigDecimal", new MultiLangEnumBridge("小数",
            "FieldMapConfDrawPageUtil_5", "swc-hsbs-formplugin"));
        fieldTypeNameMap.put("java.lang.Float", new MultiLangEnumBridge("小数",
            "FieldMapConfDrawPageUtil_5", "swc-hsbs-formplugin"));
        fieldTypeNameMap.put("kd.bos.dataentity.entity.DynamicObject",
            new MultiLangEnumBridge("实体", "FieldMapConfDrawPageUtil_8", "swc-hsbs-formplugin"));
        fieldTypeNameMap.put("java.lang.Long", new MultiLangEnumBridge("长整数",
            "FieldMapConfDrawPageUtil_6", "swc-hsbs-formplugin"));
        fieldTypeNameMap.put("java.lang.Integer", new MultiLangEnumBridge("整数",
            "FieldMapConfDrawPageUtil_7", "swc-hsbs-formplugin"));
        fieldTypeNameMap.put("java.lang.Boolean", new MultiLangEnumBridge("布尔值",
            "FieldMapConfDrawPageUtil_2", "swc-hsbs-formplugin"));
        FIELD_TYPE_MAP = Collections.unmodifiableMap(fieldTypeNameMap);
        // Maps the same class names to short type identifiers, e.g. the localized-string interface
        // to "LocalString".
        Map<String, String> fieldTypeValueMap = new HashMap<>(16);
        fieldTypeValueMap.put("kd.bos.dataentity.entity.ILocaleString", "LocalString");
        fieldTypeValueMap.put("java.lang.String", "String");
        fieldTypeValueMap.put("java.util.Date", "Date");
        fieldTypeValueMap.put("boolean", "Boolean");
        fieldTypeValueMap.put("java.lang.Boolean", "Boolean");
        fieldTypeValueMap.put("long", "Long");
        fieldTypeValueMap.put("java.lang.Long", "Long");
        fieldTypeValueMap.put("int", "Integer");
        fieldTypeValueMap.put("java.lang.Integer", "Integer");
        fieldTypeValueMap.put("float", "Float");
        fieldTypeValueMap.put("java.lang.Float", "Float");
        fieldTypeValueMap.put("java.math.BigDecimal", "BigDecimal");
        fieldTypeValueMap.put("kd.bos.dataentity.entity.DynamicObject", "DynamicObject");
        FIELD_TYPE_VLUE_MAP = Collections.unmodifiableMap(fieldTypeValueMap);
    }

    /**
     * The class only offers static helpers, so it is never instantiated.
     */
    private FieldMapConfDrawPageUtil() {
    }

    /**
     * 字段映射对
     *
     * @param source 源
     * @param target 目标
     */
    public static FlexPanelAp combineUnselectedMappedFieldAp(FieldMapLabelEntity source, FieldMapLabelEntity target) {
        // Unselected pair: gray borders and the unlinked cable icon.
        String flexKey = getMappedLabelFlexKey(source, target);
        FlexPanelAp mappedFlex = createUnselectedMappedFieldAp(flexKey);
        return combineMappedFieldAp(source, target, mappedFlex, false);
    }

    /**
     * Key of the outer pair row, e.g. source number "name" and target number "empname" give
     * "flex_fieldmm#name#empname"; unlike the unmapped key it is not lowercased.
     */
    public static String getMappedLabelFlexKey(FieldMapLabelEntity source, FieldMapLabelEntity target) {
        return joinString(FIELDFLEXMAPPEDMAIN_PREFIX, source.getFieldNumber(), target.getFieldNumber());
    }

    /**
     * 字段映射对
     *
     * @param source 源
     * @param target 目标
     */
    public static FlexPanelAp combineSelectedMappedFieldAp(FieldMapLabelEntity source, FieldMapLabelEntity target) {
        // Selected pair: blue borders and the linked cable icon, under the same key as the
        // unselected pair.
        String flexKey = getMappedLabelFlexKey(source, target);
        FlexPanelAp mappedFlex = createSelectedMappedFieldAp(flexKey);
        return combineMappedFieldAp(source, target, mappedFlex, true);
    }

    /**
     * Builds the three children of a pair row in order (source half, cable, target half) and
     * appends them to mappedFlex, which the caller has already created under its key. The selected
     * flag only switches the border colour from gray to blue and the cable icon from the unlinked
     * to the linked image.
     */
    private static FlexPanelAp combineMappedFieldAp(FieldMapLabelEntity source, FieldMapLabelEntity target, FlexPanelAp mappedFlex, boolean selected) {
        // 合并Flex
        // 组合左侧源字段
        String borderColor = COLOR_GRAY;
        String imageUrl = UNMAP_IMAGE_URL;
        if (selected) {
            borderColor = COLOR_BLUE;
            imageUrl = MAPPED_IMAGE_URL;
        }
        String fieldName = source.getFieldName();
        // The source half is keyed by the field name, not the field number, e.g.
        // "flex_fieldms#source#Name".
        String sourceKey = joinString(FIELDFLEXMAPPEDSUB_PREFIX, SOURCE, fieldName);
        FlexPanelAp mappedSourceFlex = createMappedFieldAp(sourceKey, SOLID_1PX + borderColor);
        // Labels inside the source half are keyed by the source field name, giving keys like
        // "lbl_#tn#Name".
        FieldMapConfDrawPageUtil.doCombine(source, fieldName, mappedSourceFlex);
        mappedFlex.getItems().add(mappedSourceFlex);
        // 组合中间连接线
        String cableKey = joinString(mappedSourceFlex.getKey(), CABLE, fieldName);
        FlexPanelAp cableFlexAp = createCableFlexAp(cableKey, selected);
        // 左边的直线
        cableFlexAp.getItems().add(createLineLabelAp(LINE_LEFT + fieldName, borderColor));
        cableFlexAp.getItems().add(createCableFlex(CABLE + fieldName, imageUrl));
        // 右边的直线
        cableFlexAp.getItems().add(createLineLabelAp(LINE_RIGHT + fieldName, borderColor));
        mappedFlex.getItems().add(cableFlexAp);
        // 组合右边目标字段
        String targetKey = joinString(FIELDFLEXMAPPEDSUB_PREFIX, TARGET, target.getFieldName());
        FlexPanelAp mappedTargetFlex = createMappedFieldAp(targetKey, SOLID_1PX + borderColor);
        FieldMapConfDrawPageUtil.doCombine(target, targetKey, mappedTargetFlex);
        mappedFlex.getItems().add(mappedTargetFlex);
        return mappedFlex;
    }

    /**
     * A 9px by 1px label filled with the border colour draws a short horizontal line; grow and
     * shrink 0 keep that size fixed when the row narrows.
     */
    private static LabelAp createLineLabelAp(String labelKey, String borderColor) {
        return new SWCLabelAp.Builder(labelKey)
            .setWidth(new LocaleString("9px"))
            .setGrow(0)
            .setShrink(0)
            .setHeight(new LocaleString("1px"))
            .setBackColor(borderColor)
            .build();
    }

    /**
     * Centres the two lines and the icon in a row fixed at 42px with no grow or shrink.
     */
    private static FlexPanelAp createCableFlexAp(String flexKey, boolean selected) {
        return new SWCFlexPanelAp.Builder(flexKey)
            .setDirection("row")
            .setJustifyContent("center")
            .setAlignItems("center")
            .setGrow(0).setShrink(0)
            .setWidth("42px")
            .build();
    }

    /**
     * The icon fills the width of its own cell.
     */
    private static ImageAp createCableFlex(String flexKey, String imageUrl) {
        return new SWCImageAp.Builder(flexKey)
            .setImageKey(imageUrl)
            .setImgWidth("100%")
            .build();
    }

    /**
     * Starts from the shared field-row style and overrides it: top margin drops from 10px to 0,
     * width is 45% with grow 1 so the two halves share the space beside the cable, and the panel
     * is not clickable. The borderColor argument is a full border style such as
     * "1px_solid_#CCCCCC", set on all four sides.
     */
    private static FlexPanelAp createMappedFieldAp(String flexKey, String borderColor) {
        return createFieldApBuilder(flexKey)
            .setWidth("45%")
            .setMarginTop("0px")
            .setBackColor(BACKGROUND_COLOR)
            .setGrow(1)
            .setShrink(0)
            .setBorderBottom(borderColor)
            .setBorderLeft(borderColor)
            .setBorderRight(borderColor)
            .setBorderTop(borderColor)
            .setWrap(false)
            .setClickable(false)
            .build();
    }

    /**
     * Outer pair row: 39px high with 5px vertical margins and clickable; it has no border or
     * background of its own, because the two halves supply those.
     */
    private static SWCFlexPanelAp.Builder createMappedFieldApBuilder(String flexKey) {
        return new SWCFlexPanelAp.Builder(flexKey)
            .setDirection("row")
            .setJustifyContent("center")
            .setAlignItems("center")
            .setGrow(0).setShrink(0)
            .setMarginTop("5px")
            .setMarginBottom("5px")
            .setHeight("39px")
            .setClickable(true);
    }

    private static FlexPanelAp createUnselectedMappedFieldAp(String flexKey) {
        return createMappedFieldApBuilder(flexKey).build();
    }

    private static FlexPanelAp createSelectedMappedFieldAp(String flexKey) {
        return createMappedFieldApBuilder(flexKey).build();
    }

    /**
     * 组合未映射字段ap 未选中状态
     *
     * @param label
     */
    public static FlexPanelAp combineUnselectedUnmappedFieldAp(FieldMapLabelEntity label) {
        // Unselected unmapped row with a gray border. The row key adds the unmapped prefix, while
        // the labels inside use the bare common key, so both can be derived from the label entity
        // alone.
        String flexKey = getUnmappedFlexKey(label);
        FlexPanelAp unmappedFlex = createUnselectedUnmappedFieldAp(flexKey);
        return doCombine(label, getUnmappedCommonKey(label), unmappedFlex);
    }

    /**
     * 组合未映射字段ap 选中状态
     *
     * @param label
     */
    public static FlexPanelAp combineSelectedUnmappedFieldAp(FieldMapLabelEntity label) {
        // Selected unmapped row: same key and children as the unselected one, with a blue border.
        String flexKey = getUnmappedFlexKey(label);
        FlexPanelAp unmappedFlex = createSelectedUnmappedFieldAp(flexKey);
        return doCombine(label, getUnmappedCommonKey(label), unmappedFlex);
    }

    /**
     * E.g. position "source", entity "hsbs_person" and field "name" give
     * "flex_fieldum#source#hsbs_person#name".
     */
    public static String getUnmappedFlexKey(FieldMapLabelEntity labelEntity) {
        return joinString(FIELDFLEXUNMAPPED_PREFIX, getUnmappedCommonKey(labelEntity)).toLowerCase();
    }

    public static String getUnmappedCommonKey(FieldMapLabelEntity label) {
        // Position, entity number and field number are joined by "#" and lowercased, so "Source",
        // "HSBS_Person", "Name" gives "source#hsbs_person#name"; inputs that differ only in case
        // yield the same key.
        return joinString(label.getPosition(), label.getEntityNumber(), label.getFieldNumber()).toLowerCase();
    }

    /**
     * Appends four children in this order: entity name (20%), field name (20%), type name (12%)
     * and the extension badge, with label keys "lbl_#tn#", "lbl_#fn#" and "lbl_#ft#" followed by
     * key. It returns the panel it was given, so callers can return it directly; calling it twice
     * on one panel adds the children twice.
     */
    public static FlexPanelAp doCombine(FieldMapLabelEntity label, String key, FlexPanelAp fieldFlex) {
        String labelKeyTableName = joinString(LABEL, TABLE_NAME, key);
        fieldFlex.getItems().add(createFieldLabelAp(labelKeyTableName, label.getEntityName(), "20%"));
        String labelKeyFieldName = joinString(LABEL, FIELD_NAME, key);
        fieldFlex.getItems().add(createFieldLabelAp(labelKeyFieldName, label.getFieldName(), "20%"));
        String labelKeyFieldType = joinString(LABEL, FIELD_TYPE, key);
        fieldFlex.getItems().add(createFieldLabelAp(labelKeyFieldType, label.getFieldTypeName(), "12%"));
        fieldFlex.getItems().add(buildIsExtendField(key, label.getIsExtend()));
        return fieldFlex;
    }

    public static String joinString(String... strings) {
        // String.join writes a null element as the text "null", and a single argument comes back
        // unchanged.
        return String.join("#", strings);
    }

    /**
     * Prefers the display name in the current locale and falls back to the property's internal
     * name when no display name is set.
     */
    public static String getPropDisplayName(final DynamicProperty property) {
        final LocaleString displayName = property.getDisplayName();
        if (null != displayName) {
            return displayName.getLocaleValue();
        }
        return property.getName();
    }

    /**
     * Unselected unmapped row: 37px high, 3px radius, 15px horizontal padding, space-between so
     * the labels spread across the row, and a gray border on all four sides.
     */
    public static FlexPanelAp createUnselectedUnmappedFieldAp(String apKey) {
        return new SWCFlexPanelAp.Builder(apKey).setWrap(false)
            .setDirection("row")
            .setJustifyContent("space-between")
            .setAlignItems("center")
            .setGrow(0).setShrink(0)
            .setMarginTop("10px")
            .setPaddingLeft("15px")
            .setPaddingRight("15px")
            .setRadius("3px")
            .setHeight("37px")
            .setClickable(true)
            .setBackColor(BACKGROUND_COLOR)
            .setBorderBottom(GRAY_SOLID_BORDER)
            .setBorderTop(GRAY_SOLID_BORDER)
            .setBorderLeft(GRAY_SOLID_BORDER)
            .setBorderRight(GRAY_SOLID_BORDER)
            .build();
    }

    /**
     * Same layout as the unselected row; only the four borders are blue instead of gray.
     */
    public static FlexPanelAp createSelectedUnmappedFieldAp(String apKey) {
        return new SWCFlexPanelAp.Builder(apKey).setWrap(false)
            .setDirection("row")
            .setJustifyContent("space-between")
            .setAlignItems("center")
            .setGrow(0).setShrink(0)
            .setMarginTop("10px")
            .setPaddingLeft("15px")
            .setPaddingRight("15px")
            .setRadius("3px")
            .setHeight("37px")
            .setClickable(true)
            .setBackColor(BACKGROUND_COLOR)
            .setBorderBottom(BLUE_SOLID_BORDER)
            .setBorderTop(BLUE_SOLID_BORDER)
            .setBorderLeft(BLUE_SOLID_BORDER)
            .setBorderRight(BLUE_SOLID_BORDER)
            .build();
    }

    /**
     * Shared base style of a field row with no background or borders, returned unbuilt so callers
     * can add or override settings before build(); createMappedFieldAp builds on it.
     */
    public static SWCFlexPanelAp.Builder createFieldApBuilder(String apKey) {
        return new SWCFlexPanelAp.Builder(apKey).setWrap(false)
            .setDirection("row")
            .setJustifyContent("space-between")
            .setAlignItems("center")
            .setGrow(0).setShrink(0)
            .setMarginTop("10px")
            .setPaddingLeft("15px")
            .setPaddingRight("15px")
            .setRadius("3px")
            .setHeight("37px")
            .setClickable(true);
    }

    /**
     * Text label with font size 12; the width is a string such as "20%" wrapped in a LocaleString.
     */
    public static LabelAp createFieldLabelAp(String apKey, String text, String width) {
        return new SWCLabelAp.Builder(apKey)
            .setWidth(new LocaleString(width))
            .setFontSize(12)
            .setName(text)
            .build();
    }

    /**
     * Draws a 20px square badge with a blue border holding one character: the extension-field
     * marker when isExtend is true, otherwise the preset-field marker, both loaded from resources.
     * The badge key is "flex_fieldext" followed directly by fieldName with no separator, while its
     * label key is "lbl_#ext#" plus fieldName.
     */
    public static FlexPanelAp buildIsExtendField(String fieldName, boolean isExtend) {
        String color = COLOR_BLUE;
        String borderStyle = SOLID_1PX + color;
        FlexPanelAp flex = new SWCFlexPanelAp.Builder(FIELDFLEX_PREFIX + FIELD_ISEXTEND + fieldName)
            .setDirection("row")
            .setJustifyContent("center")
            .setAlignItems("center")
            .setGrow(0).setShrink(0)
            .setHeight("20px")
            .setWidth("20px")
            .setOverflow("visible")
            .setBorderBottom(borderStyle)
            .setBorderTop(borderStyle)
            .setBorderLeft(borderStyle)
            .setBorderRight(borderStyle)
            .build();

        LabelAp label;
        if (isExtend) {
            label = new SWCLabelAp.Builder(joinString(LABEL, FIELD_ISEXTEND, fieldName)).setFontSize(12).setForeColor(color).setName(
                ResManager.loadKDString("扩", "FieldMapConfDrawPageUtil_18", "swc-hsbs-formplugin")).build();
        } else {
            label = new SWCLabelAp.Builder(joinString(LABEL, FIELD_ISEXTEND, fieldName)).setFontSize(12).setForeColor(color).setName(
                ResManager.loadKDString("预", "FieldMapConfDrawPageUtil_14", "swc-hsbs-formplugin")).build();
        }

        flex.getItems().add(label);
        return flex;
    }

    public static String getFieldTypeName(String className) {
        // Returns the localized type name for a class name, or "" when the name is not one of the
        // 13 keys, e.g. "java.lang.Double" yields "".
        if (FIELD_TYPE_MAP.get(className) == null) {
            return "";
        }
        return FIELD_TYPE_MAP.get(className).loadKDString();
    }

    /**
     * Vertical container for unmapped rows: column direction with stretch, so each row takes the
     * full width, and no padding, since each row carries its own 10px top margin.
     */
    public static FlexPanelAp createUnmappedFieldsContainerFlex(String apKey) {
        return new SWCFlexPanelAp.Builder(apKey)
            .setWrap(false)
            .setDirection("column")
            .setJustifyContent("flex-start")
            .setAlignItems("stretch")
            .setGrow(0).setShrink(0)
            .build();
    }

    /**
     * Vertical container for mapped pairs: the same column layout as the unmapped container, plus
     * 5px top and bottom padding and 15px left and right padding.
     */
    public static FlexPanelAp createMappedFieldsContainerFlex(String apKey) {
        return new SWCFlexPanelAp.Builder(apKey).setWrap(false)
            .setDirection("column")
            .setJustifyContent("flex-start")
            .setAlignItems("stretch")
            .setGrow(0).setShrink(0)
            .setPaddingBottom("5px")
            .setPaddingTop("5px")
            .setPaddingLeft("15px")
            .setPaddingRight("15px")
            .build();
    }
}
