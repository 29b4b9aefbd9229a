// Stand-in for the platform's base of list column descriptions: the column's key.
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {
    public abstract String getKey();
}
