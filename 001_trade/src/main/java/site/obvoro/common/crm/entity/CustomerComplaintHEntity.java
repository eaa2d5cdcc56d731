/*
 * Holds two three-value enums for complaint headers: the handling plan and handling status.
 */
package site.obvoro.common.crm.entity;

/**
 * 客诉单单头的处理方案与处理状态
 */
public class CustomerComplaintHEntity {

    /** 客诉处理方案 */
    public enum CustomerComplaintPlanEnum {
        退料, 补货, 退款
    }

    /** 客诉处理状态 */
    public enum HandleStatusEnum {
        未处理, 处理中, 已处理
    }
}
