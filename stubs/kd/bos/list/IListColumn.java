// Stand-in for the platform's list column interface.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    boolean isFixed();

    void setFixed(boolean fixed);
}
