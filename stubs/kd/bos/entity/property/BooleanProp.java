// Stand-in for the platform's boolean property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
}
