// Stand-in for the platform's list column: its field key and whether it stays pinned while the list scrolls sideways.
package kd.bos.list;

import kd.bos.host.Out;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private boolean fixed;
    private boolean hyperlink;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
        Out.print("column " + listFieldKey + " fixed=" + fixed);
    }

    @Override
    public boolean isHyperlink() {
        return hyperlink;
    }

    /** Stand-in only: whether the column shows its values as links. */
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}
