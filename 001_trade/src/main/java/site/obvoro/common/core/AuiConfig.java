package site.obvoro.common.core;

/** Names of the script components that pages mount. */
public class AuiConfig {

    /**
     * Must equal the component's name as the page scripts know it.
     */
    public static final String TSchProductAnalysis = "TSchProductAnalysis";

}
