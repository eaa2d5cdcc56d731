/*
 * Sends a bill to quality inspection through the SvrTranQC.submission service. It leaves the
 * outcome as a message in the user's buffer for the bill's modify page, then redirects there.
 */
package site.obvoro.common.qcManage.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.qcManage.QCManageServices;

/**
 * 单据送检
 */
public class FrmTranQC {

    /**
     * 将单据 tbNo 送交质检，结果讯息留给单据修改页面 formId.modify 显示后回到该页面
     */
    public static IPage submission(IForm form, String formId, String tbNo) {
        // Runs the service in this process with the bill number as its only input.
        ServiceSign svr = QCManageServices.SvrTranQC.submission.callLocal(form, DataRow.of("tbNo", tbNo));
        String page = formId + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), page)) {
            // On failure the service's message is kept; otherwise a confirmation naming tbNo is
            // stored.
            buff.setValue("msg", svr.isFail() ? svr.message() : String.format("单据 %s 已送检", tbNo));
        }
        return new RedirectPage(form, page);
    }
}
