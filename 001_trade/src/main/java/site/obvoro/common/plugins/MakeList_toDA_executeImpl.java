package site.obvoro.common.plugins;

import cn.cerc.ui.plugins.PluginsImpl;

/**
 * Plugin of the purchase orders made from a production plan (MakeList_toDA.execute): a company
 * that has one gets the remarks of the plan's order lines carried onto its purchase orders.
 */
public interface MakeList_toDA_executeImpl extends PluginsImpl {

}
