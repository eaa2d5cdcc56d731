/*
 * Chain-store edition: it changes only the system name printed on PDF bills.
 */
package site.obvoro.common;

/** The chain-store edition. */
public class Product4PLC extends ProductImpl {

    @Override
    public String pdfSysName() {
        return "连锁管理系统";
    }

}
