// Stand-in for the platform's state of a data object: whether it is dirty.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean dirty;

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
