/*
 * Carries a customer's code and short name together as a plain value, with no checks or defaults;
 * both start null.
 */
package site.obvoro.common.crm.bo;

/**
 * 客户简要资料
 */
public class CusInfoRecord {
    private String code;
    private String shortName;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }
}
