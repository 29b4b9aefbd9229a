// Replacement for the HR module's list plug-in base (kd.hr.hbp): the platform's list plug-in with nothing added here.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {
}
