package site.obvoro.common;

import cn.cerc.db.core.ServerConfig;

/** Settings of this server that the program reads. */
public class MyConfig {
    /**
     * Created once, on first use. A later change to app.product takes effect only after a restart.
     */
    private static ProductImpl product;

    /** The product edition: the chain-store edition when the setting app.product is plc, else the standard one. */
    public static synchronized ProductImpl product() {
        if (product == null)
            product = "plc".equalsIgnoreCase(ServerConfig.getProperty("app.product", "")) ? new Product4PLC()
                    : new ProductImpl();
        return product;
    }

}
