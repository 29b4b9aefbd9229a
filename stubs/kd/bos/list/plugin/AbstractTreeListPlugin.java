// Stand-in for the platform's tree-list plug-in base: the tree model of its list view and the tree's events.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.mvc.list.ListView;

public class AbstractTreeListPlugin extends AbstractListPlugin {
    public ITreeModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    /** The tree's own search box. */
    public void search(SearchEnterEvent e) {
    }
}
