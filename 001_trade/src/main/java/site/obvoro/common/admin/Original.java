package site.obvoro.common.admin;

import cn.cerc.db.core.ServerConfig;

/**
 * The product line a company's book belongs to: the standard trading book, a cloud-warehouse
 * (CSM) book or a logistics (FPL) book. Stored by its ordinal in the company table.
 */
public enum Original {
    /**
     * Stored by ordinal (0 STD, 1 CSM, 2 FPL), so never reorder these or insert before FPL.
     */
    STD, CSM, FPL;

    /** The product line of the given name (as the setting app.original holds it); STD when unknown. */
    public static Original getOriginal(String name) {
        for (Original item : values()) {
            // Matching ignores case. A null or unknown name matches nothing and gives STD.
            if (item.name().equalsIgnoreCase(name))
                return item;
        }
        return STD;
    }

    /** Address of this site as seen from outside (setting app.external), used in links and QR codes. */
    public static String external() {
        String port = ServerConfig.getProperty("server.port", "8080");
        return ServerConfig.getProperty("app.external", "http://127.0.0.1:" + port);
    }

}
