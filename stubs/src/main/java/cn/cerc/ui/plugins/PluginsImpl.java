package cn.cerc.ui.plugins;

import java.util.List;

/** Stand-in for the framework's PluginsImpl (outside code): a company-specific extension, a Spring bean serving the companies it lists. */
public interface PluginsImpl {

    /** The companies (CorpNo_) this extension serves. */
    List<String> getSupportCorpList();
}
