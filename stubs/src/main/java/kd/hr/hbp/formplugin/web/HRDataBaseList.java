// Stand-in for the HR base layer's plugin base of base data lists.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class HRDataBaseList extends AbstractListPlugin {
}
