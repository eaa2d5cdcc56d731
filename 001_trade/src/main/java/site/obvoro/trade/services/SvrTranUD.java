/*
 * Downloads one purchase change order for ApiTranUD, returning a DataSet whose head holds the
 * header row plus user names and whose rows are the order's lines. Failures come back as a DataSet
 * with state 0 and a message rather than as an exception.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.trade.api.ApiTranUD;

/**
 * 采购订单变更单（UD）：单头 t_pur_change_h、明细 t_pur_change_b，由厂商的销售订单变更单（UO）生成，
 * 或生成厂商的 UO（TAppTranOD.createUOToUD / TAppTranDA.createUDToUO）
 */
@Component
@Scope("prototype")
public class SvrTranUD implements ApiTranUD {

    /**
     * 下载采购订单变更单 TBNo_：单头另给出厂商简称 SupName 与建档、更新人员姓名，明细另给出品名规格
     */
    @Override
    public DataSet downloadUD(IHandle handle, DataRow head) {
        String tbNo = head.getString("TBNo_");
        // An empty TBNo_ is rejected before any query runs.
        if ("".equals(tbNo))
            return new DataSet().setState(0).setMessage("变更单号不允许为空！");
        MysqlQuery dsH = new MysqlQuery(handle);
        // These tables use lower-case column names such as corp_no_ and tb_no_, unlike the joined
        // supinfo and PartInfo.
        dsH.add("select h.*,s.ShortName_ as SupName from %s h", "t_pur_change_h");
        dsH.add("left join %s s on s.CorpNo_=h.corp_no_ and s.Code_=h.sup_code_", "supinfo");
        dsH.addWhere().eq("h.corp_no_", handle.getCorpNo()).in("h.tb_no_", List.of(tbNo)).build();
        dsH.openReadonly();
        // A header missing for this company gives state 0, with the number in the message.
        if (dsH.eof())
            return new DataSet().setState(0).setMessage(String.format("没有找到采购订单变更单 %s！", tbNo));
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.*,p.Desc_,p.Spec_,p.Unit_ from %s b", "t_pur_change_b");
        // Left join, so a line whose part has no PartInfo row still appears, with Desc_, Spec_ and
        // Unit_ null.
        dsB.add("left join %s p on p.CorpNo_=b.corp_no_ and p.Code_=b.part_code_", "PartInfo");
        dsB.addWhere().eq("b.corp_no_", handle.getCorpNo()).in("b.tb_no_", List.of(tbNo)).build();
        dsB.add("order by b.it_");
        dsB.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(dsH.current());
        // Names are looked up through UserList from app_user_ and update_user_ of the header.
        dataOut.head().setValue("AppName", UserList.getName(dsH.getString("app_user_")));
        dataOut.head().setValue("UpdateName", UserList.getName(dsH.getString("update_user_")));
        dataOut.appendDataSet(dsB);
        return dataOut.setOk();
    }
}
