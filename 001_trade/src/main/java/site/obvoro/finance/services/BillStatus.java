/*
 * Validates a status change of a finance document and returns what it means for the books: 1 to
 * post, -1 to reverse, or 0 to void. Any other transition throws DataValidateException.
 */
package site.obvoro.finance.services;

import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.TBStatusEnum;

/**
 * 财务单据的状态变更规则
 */
class BillStatus {

    /**
     * 检查单据 tbNo 由 status 变为 newStatus 是否允许：未生效→已生效 传回 1（计入帐），已生效→未生效 传回 -1（还原），
     * 未生效→已作废 传回 0
     */
    static int change(String tbNo, TBStatusEnum status, TBStatusEnum newStatus) throws DataValidateException {
        // The null check comes first because the checks below call newStatus.name().
        DataValidateException.stopRun("单据状态不允许为空！", newStatus == null);
        // Asking for the current status fails before the switch, for example 已生效 to 已生效.
        DataValidateException.stopRun(String.format("单据 %s 已是%s状态！", tbNo, newStatus.name()), status == newStatus);
        switch (newStatus) {
        case 已生效:
            DataValidateException.stopRun(String.format("单据 %s 不是未生效状态，不允许确认！", tbNo), status != TBStatusEnum.未生效);
            return 1;
        case 未生效:
            DataValidateException.stopRun(String.format("单据 %s 不是已生效状态，不允许撤销！", tbNo), status != TBStatusEnum.已生效);
            return -1;
        case 已作废:
            // Voiding is allowed only from 未生效, so an effective document must first be reversed.
            DataValidateException.stopRun(String.format("单据 %s 已生效，请先撤销再作废！", tbNo), status != TBStatusEnum.未生效);
            return 0;
        default:
            // Any other target status is rejected whatever the current status is.
            throw new DataValidateException(String.format("单据 %s 不允许变更为%s状态！", tbNo, newStatus.name()));
        }
    }
}
