package cn.cerc.ui.page;

/** Stand-in for the framework's ExportFile (outside code): the service and export key of a query, for the export and print links built from it. */
public class ExportFile {
    private final String service;
    private final String key;

    public ExportFile(String service, String key) {
        this.service = service;
        this.key = key;
    }

    public String getService() {
        return service;
    }

    public String getKey() {
        return key;
    }
}
