package kd.swc.hsbs.common.vo;

import java.io.Serializable;

/**
 * A salary-slip item group handed to the move-group dialog and back: its place (seq, 1-based), its
 * names, its salary item type (0 for a custom group) and its structure tag.
 */
public class SalaryItemGroupObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private int seq;
    private String groupName;
    private String groupDisplayName;
    private long salaryItemType;
    private long struinstag;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupDisplayName() {
        return groupDisplayName;
    }

    public void setGroupDisplayName(String groupDisplayName) {
        this.groupDisplayName = groupDisplayName;
    }

    public long getSalaryItemType() {
        return salaryItemType;
    }

    public void setSalaryItemType(long salaryItemType) {
        this.salaryItemType = salaryItemType;
    }

    public long getStruinstag() {
        return struinstag;
    }

    public void setStruinstag(long struinstag) {
        this.struinstag = struinstag;
    }
}
