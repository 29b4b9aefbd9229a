// Stand-in for the platform's list column as list plug-ins see it while the columns are built.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    boolean isFixed();

    boolean isHyperlink();

    void setFixed(boolean fixed);
}
