/*
 * Sends the shipping details of a document to an online-store delivery confirmation. push() loads
 * the document header, from t_oc_notice_h when the number's type code is ON and from TranB2H
 * otherwise, and requires its management number, tracking number and carrier. It then finds the
 * online order in TranOCH with that management number and status_ 1, and passes that order's
 * number, the carrier and the tracking number to SvrQimenDeliveryConfirm. Validation failures
 * return false and leave a reason for getMessage(); a failing service call throws instead.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;

import site.obvoro.common.core.TBType;
import site.obvoro.common.mall.MallServices;

public class TranBELogistics {
    private final IHandle handle;
    private String message;

    public TranBELogistics(IHandle handle) {
        this.handle = handle;
    }

    public boolean push(String tbNo) throws ServiceExecuteException {
        if (Utils.isEmpty(tbNo)) {
            setMessage("单号不允许为空");
            return false;
        }
        // The type code is taken with Utils.copy(tbNo, 1, 2) and compared with TBType.ON's name to
        // choose the header table.
        var tb = Utils.copy(tbNo, 1, 2);
        var table = "TranB2H";
        if (TBType.ON.name().equals(tb))
            table = "t_oc_notice_h";
        MysqlQuery tranBEH = new MysqlQuery(handle);
        tranBEH.add("select * from %s", table);
        // The lookup is limited to the current corporation, so another corporation's document with
        // the same number is never matched.
        tranBEH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        tranBEH.open();
        if (tranBEH.eof()) {
            setMessage("没有找到符合条件的单据，请重新查询");
            return false;
        }
        var manageNo = tranBEH.getString("ManageNo_");
        if (Utils.isEmpty(manageNo)) {
            setMessage("在线销售平台的订单号（管理编号）不允许为空");
            return false;
        }
        var fastMail = tranBEH.getString("FastMail_");
        if (Utils.isEmpty(fastMail)) {
            setMessage("快递单号不允许为空");
            return false;
        }
        var logistics = tranBEH.getString("Logistics_");
        if (Utils.isEmpty(logistics)) {
            setMessage("快递公司不允许为空");
            return false;
        }
        MysqlQuery tranOCH = new MysqlQuery(handle);
        tranOCH.add("select * from %s", "TranOCH");
        // Only orders with status_ 1 match; if several match, only the current row after open() is
        // read below.
        tranOCH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("ManageNo_", manageNo).eq("status_", 1).build();
        tranOCH.open();
        if (tranOCH.eof()) {
            setMessage("没有找到符合条件的网单，请重新查询");
            return false;
        }
        var ocNo = tranOCH.getString("TBNo_");
        if (Utils.isEmpty(ocNo)) {
            setMessage("网单单号不允许为空");
            return false;
        }
        var qmHeadIn = new DataRow();
        qmHeadIn.setValue("tbNo", ocNo);
        qmHeadIn.setValue("logisticsName", logistics);
        qmHeadIn.setValue("fastMail", fastMail);
        // isOkElseThrow turns a failed confirmation into an exception rather than a false return,
        // so callers must handle both outcomes.
        MallServices.SvrQimenDeliveryConfirm.execute.callLocal(handle, qmHeadIn)
                .isOkElseThrow();
        return true;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
