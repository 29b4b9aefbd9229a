// Stand-in for the platform's standard tree-list plug-in: a clicked node becomes list filters.
package kd.bos.list.plugin;

import kd.bos.list.events.BuildTreeListFilterEvent;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }
}
