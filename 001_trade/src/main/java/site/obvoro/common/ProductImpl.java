package site.obvoro.common;

/** The product edition this server runs as: the standard trading edition. */
public class ProductImpl {

    /** System name printed at the foot of the PDF bills. */
    public String pdfSysName() {
        // Editions override this; MyConfig.product picks which edition is used.
        return "贸易管理系统";
    }

}
