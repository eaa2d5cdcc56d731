/*
 * Serves customer complaint bills from t_customer_complaint_h. Both public calls first go through
 * open. open stops on an empty bill number, or when no bill with that number exists in the current
 * company, and otherwise leaves the query on that bill's row. download copies the head row to the
 * output. modifyHandleStatus edits the handling status, and optionally the handling bill number,
 * and stamps the update user and time.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.crm.entity.CustomerComplaintHEntity.HandleStatusEnum;

/**
 * 客诉单：单头 t_customer_complaint_h（tb_no_、cus_code_、part_code_、src_no_ 来源出货单、plan_ 处理方案、
 * handle_status_ 处理状态、do_no_ 处理单号）
 */
@Component
public class SvrTranKS implements IService {
    public static final String TABLE = "t_customer_complaint_h";

    /**
     * 客诉单 tb_no_，单头放于 head
     */
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery ds = open(handle, headIn.getString("tb_no_"));
        DataSet dataOut = new DataSet();
        // Only the head is filled; the output has no detail rows.
        dataOut.head().copyValues(ds.current());
        return dataOut.setOk();
    }

    /**
     * 改写客诉单 tb_no_ 的处理状态 handle_status_ 与处理单号 do_no_
     */
    public DataSet modifyHandleStatus(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery ds = open(handle, headIn.getString("tb_no_"));
        ds.edit();
        // The status is read as a HandleStatusEnum value before it is stored.
        ds.setValue("handle_status_", headIn.getEnum("handle_status_", HandleStatusEnum.class));
        // do_no_ is written only when the input carries a value, so otherwise the stored handling
        // number is kept.
        if (headIn.hasValue("do_no_"))
            ds.setValue("do_no_", headIn.getString("do_no_"));
        ds.setValue("update_user_", handle.getUserCode());
        ds.setValue("update_time_", new Datetime());
        ds.post();
        return new DataSet().setOk();
    }

    private MysqlQuery open(IHandle handle, String tbNo) throws DataValidateException {
        DataValidateException.stopRun("客诉单号不允许为空！", "".equals(tbNo));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", TABLE);
        ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
        ds.open();
        DataValidateException.stopRun(String.format("客诉单 %s 不存在！", tbNo), ds.eof());
        return ds;
    }
}
