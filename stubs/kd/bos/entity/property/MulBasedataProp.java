// Stand-in for the platform's multi-select base-data property.
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {
}
