// Stand-in for the platform's boolean (check box) property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
}
