// Stand-in for the platform's combo property.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
}
