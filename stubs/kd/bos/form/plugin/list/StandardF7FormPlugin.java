// Stand-in for the platform's plug-in base of lookup (F7) lists.
package kd.bos.form.plugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

public class StandardF7FormPlugin extends AbstractListPlugin {
}
