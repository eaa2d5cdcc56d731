/*
 * Lets this corp read a customer's purchase-return documents (BG) stored in the customer's own
 * linked account, where this corp is the supplier. link turns the customer code into that account
 * number and the supplier code this corp has there, and both query methods filter on that pair.
 * Search_CusBG lists confirmed headers with the creator's name, and Download_BGDetails returns one
 * document's lines with gift lines marked.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.crm.services.TAppCusShareBrand;

/**
 * 客户帐套中退回本公司的进货退回单（BG，单头 TranA2H、单身 TranA2B），供依客户退货单建立销售退货单
 */
@Component
@Scope("prototype")
public class TAppTranA2H extends CustomService {

    /** 客户（CusCode_）已生效、退回本公司的进货退回单；TBNo_、日期范围为条件 */
    public boolean Search_CusBG() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // link[0] is the customer's account and link[1] this corp's supplier code in it; link
        // throws before any query when either cannot be found.
        String[] link = link(headIn.getString("CusCode_"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.* from %s h", "TranA2H");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("h.CorpNo_", link[0]).eq("h.SupCode_", link[1]).eq("h.TB_", "BG").eq("h.Status_", 1).eq("h.TBNo_");
        // The date range applies only when TBDate_From is given, and its end is moved to the end
        // of TBDate_To.
        if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd());
        where.build();
        ds.add("order by h.TBDate_,h.TBNo_");
        ds.openReadonly();
        while (ds.fetch())
            ds.setValue("AppName", UserList.getName(ds.getString("AppUser_")));
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 客户（CusCode_）一张进货退回单（TBNo_）的单身 */
    public boolean Download_BGDetails() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String[] link = link(headIn.getString("CusCode_"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.* from %s h", "TranA2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        ds.addWhere().eq("h.CorpNo_", link[0]).eq("h.SupCode_", link[1]).eq("h.TBNo_", headIn.getString("TBNo_")).build();
        ds.add("order by b.It_");
        ds.openReadonly();
        while (ds.fetch())
            ds.setValue("IsFree_", ds.getDouble("SpareNum_") > 0);
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 客户所链接的帐套，及本公司在该帐套中的供应商代码 */
    private String[] link(String cusCode) throws DataValidateException {
        // Each check throws DataValidateException with its message instead of returning, so a
        // non-empty customer code, a linked account and a supplier record in that account are all
        // required.
        DataValidateException.stopRun("客户代码不允许为空！", cusCode.isEmpty());
        String cusCorpNo = TAppCusShareBrand.GetCusVineCorp(this, cusCode);
        DataValidateException.stopRun(String.format("客户 %s 尚未与本公司链接！", cusCode), cusCorpNo == null || cusCorpNo.isEmpty());
        String supCode = MySupCorpInfo.getSupCode(this, cusCorpNo, getCorpNo());
        DataValidateException.stopRun(String.format("客户 %s 的帐套中没有本公司的供应商资料！", cusCode), supCode == null || supCode.isEmpty());
        return new String[]{cusCorpNo, supCode};
    }
}
