/*
 * Builds print data for a cloud warehouse return document: one header row from TranB2H with
 * customer details from cusinfo, plus its lines from TranB2B in line order. The AppUser_ code is
 * replaced by a display name from UserList, and every line gets that name as StContName_.
 */
package site.obvoro.csm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.other.TBNoNotFindException;

/**
 * 云仓退货单（TB_ 为 LG，存于 TranB2H/TranB2B）
 */
@Component
public class SvrTranLG implements IService {

    /**
     * 打印用的单据资料：单头带客户简称 CusName_、地址 Address_，单身为各笔明细（仓管员 StContName_ 为建档人员）
     */
    public DataSet getDetailData(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        // The customer address comes back as CusAddress_ so it cannot overwrite the document's own
        // Address_.
        cdsTranH.add("select h.*,c.ShortName_ as CusName_,c.Address_ as CusAddress_ from %s h", "TranB2H");
        cdsTranH.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        cdsTranH.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", tbNo).build();
        cdsTranH.openReadonly();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        DataSet dataOut = new DataSet();
        DataRow head = dataOut.head();
        head.copyValues(cdsTranH.current());
        // The customer's address is used only when the document has no address of its own.
        if (!head.hasValue("Address_"))
            head.setValue("Address_", cdsTranH.getString("CusAddress_"));
        // The header's AppUser_ now holds a name, so the keeper name below is read from the query
        // row, which still holds the user code.
        head.setValue("AppUser_", UserList.getName(cdsTranH.getString("AppUser_")));

        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select * from %s", "TranB2B");
        cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranB.add("order by It_");
        cdsTranB.openReadonly();
        dataOut.appendDataSet(cdsTranB);
        String keeper = UserList.getName(cdsTranH.getString("AppUser_"));
        dataOut.first();
        // Every line gets the same keeper name.
        while (dataOut.fetch())
            dataOut.setValue("StContName_", keeper);
        return dataOut.setOk();
    }
}
