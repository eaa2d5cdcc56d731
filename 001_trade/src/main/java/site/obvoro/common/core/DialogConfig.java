package site.obvoro.common.core;

/**
 * Names of the selection dialogs that the pages open from an input field (the name is the script
 * function the page calls), and the click call that opens one for a given input.
 */
public class DialogConfig {

    /**
     * Each name must match a page script function letter for letter, since pages call it by this
     * text.
     */
    public static String showCusDialog() {
        return "showCusDialog";
    }

    public static String showBrandDialog() {
        return "showBrandDialog";
    }

    /**
     * The lower-case s is part of the function name; keep it as written.
     */
    public static String showsalesmanDialog() {
        return "showsalesmanDialog";
    }

    public static String showProductClassDialog() {
        return "showProductClassDialog";
    }

    public static String showUserDialog() {
        return "showUserDialog";
    }

    public static String showPartStockDialog() {
        return "showPartStockDialog";
    }

    public static String showDateDialog() {
        return "showDateDialog";
    }

    public static String showYMDialog() {
        return "showYMDialog";
    }

    public static String showSupDialog() {
        return "showSupDialog";
    }

    public static String showProductDialog() {
        return "showProductDialog";
    }

    public static String showLogisticsDialog() {
        return "showLogisticsDialog";
    }

    public static String showDepartmentDialog() {
        return "showDepartmentDialog";
    }

    public static String showAreaDialog() {
        return "showAreaDialog";
    }

    /**
     * Returned exactly as written, with Dialog twice.
     */
    public static String baseAreaDialogDialog() {
        return "baseAreaDialogDialog";
    }

    public static String showCusTypeDialog() {
        return "showCusTypeDialog";
    }

    public static String showAccountEditDialog() {
        return "showAccountEditDialog";
    }

    public static String showPartClassDialog() {
        return "showPartClassDialog";
    }

    public static String showCusAreaDialog() {
        return "showCusAreaDialog";
    }

    /** The click call that opens the dialog for the input with this id, e.g. showDateDialog('TBDate_'). */
    public static String getDialog(String dialog, String inputId) {
        // The id is put between single quotes as it is, so it must not hold a quote itself.
        return String.format("%s('%s')", dialog, inputId);
    }

}
