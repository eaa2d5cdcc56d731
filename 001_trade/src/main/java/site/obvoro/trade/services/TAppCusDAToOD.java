/*
 * Lets this account, acting as supplier, see purchase documents that a linked customer account
 * issued to it, and serves those documents when this account is itself the customer. Search and
 * Download resolve the customer's linked account and call the remote ApiCusDAToOD service under a
 * token for it, forwarding the request head with SupCode_ or SupCorpNo_ added. Those are the keys
 * that searchCusDA and downloadCusDA read. UpadteHandleStatus sets IsReturn_ on a customer's
 * purchase order directly, so it can be marked only once.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.services.TAppCusShareBrand;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.trade.api.ApiCusDAToOD;

@Scope("prototype")
@Component
public class TAppCusDAToOD extends CustomService implements ApiCusDAToOD {

    /**
     * Resolves the customer's linked account, then the supplier code under which that account
     * records this one. The request head goes to the remote Search with SupCode_ set to that code,
     * and a failed reply stops the call with the remote message.
     */
    public boolean Search() throws CusNotFindException, DataValidateException, WorkingException {
        var dataIn = this.dataIn().head();

        // 参数为空处理
        String cusCode = dataIn.getString("CusCode");
        if ("".equals(cusCode)) {
            throw new WorkingException("客户代码不允许为空！");
        }

        // 执行远程服务
        String cusCorpNo = TAppCusShareBrand.GetCusVineCorp(this, cusCode);
        var supCode = TAppCusShareBrand.GetMySupCode(this, cusCorpNo);

        DataRow svrHeadIn = new DataRow();
        svrHeadIn.copyValues(dataIn); // 导入查询条件
        svrHeadIn.setValue("SupCode_", supCode);

        var svr = TradeServices.ApiCusDAToOD.Search.callRemote( //
                new RemoteToken(this, cusCorpNo), svrHeadIn);

        DataValidateException.stopRun(svr.message(), !svr.isOk());
        DataSet cdsTmp = svr.dataOut();
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Like Search, but it tells the remote side which supplier is asking by sending this account's
     * number as SupCorpNo_, and it returns the downloaded lines.
     */
    public boolean Download() throws CusNotFindException, DataValidateException, WorkingException {
        // 参数为空处理
        String cusCode = dataIn().head().getString("CusCode");
        if ("".equals(cusCode)) {
            throw new WorkingException("客户代码不允许为空！");
        }

        // 执行远程服务
        String cusVineCorp = TAppCusShareBrand.GetCusVineCorp(this, cusCode);

        DataRow svrHeadIn = new DataRow();
        svrHeadIn.copyValues(dataIn().head()); // 导入查询条件
        svrHeadIn.setValue("SupCorpNo_", this.getCorpNo());

        var svr = TradeServices.ApiCusDAToOD.Download.callRemote( //
                new RemoteToken(this, cusVineCorp), svrHeadIn);

        DataValidateException.stopRun(svr.message(), !svr.isOk());
        DataSet cdsTmp = svr.dataOut();

        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 把单据状态设置为已处理锁定
    public boolean UpadteHandleStatus() throws CusNotFindException, TBNoNotFindException, DataValidateException {
        // Marks one final purchase order in the customer's account as handled. The order must name
        // a supplier whose VineCorp_ is this account. A second call on the same order throws
        // instead of writing again, and an unknown order number throws TBNoNotFindException.
        boolean Result = false;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        String CusCode = this.dataIn().head().getString("CusCode");
        String CusVineCorp = TAppCusShareBrand.GetCusVineCorp(this, CusCode);
        if ("".equals(CusCode)) {
            throw new DataValidateException("客户代码不允许为空！");
        }

        String TBNo = this.dataIn().head().getString("TBNo_");
        if ("".equals(TBNo)) {
            throw new DataValidateException("采购单号不允许为空！");
        }

        // 根据传入的TBNo找到原单，把原单的已处理勾选上
        cdsTmp.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s' and Final_=1",
                "PurH", Utils.safeString(CusVineCorp), Utils.safeString(TBNo));
        cdsTmp.add("and SupCode_ in (select Code_ from %s where CorpNo_=N'%s' and VineCorp_=N'%s')", "supinfo",
                Utils.safeString(CusVineCorp), Utils.safeString(this.getCorpNo()));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            if (cdsTmp.getBoolean("IsReturn_")) {
                throw new DataValidateException(String.format("采购单号 %s 已经被处理，不需要再处理！", TBNo));
            } else {
                cdsTmp.edit();
                cdsTmp.setValue("IsReturn_", true);
                cdsTmp.post();
                Result = true;
                return Result;
            }
        } else {
            throw new TBNoNotFindException(TBNo);
        }
    }

    /**
     * 供应商查询本帐套（客户）发给它的已生效采购订单：dataIn 中 SupCode_ 为本帐套中该供应商的代码，
     * 另可按 TBNo_、TBDate_From/TBDate_To 过滤
     */
    @Override
    public DataSet searchCusDA(IHandle handle, DataRow dataIn) {
        String supCode = dataIn.getString("SupCode_");
        // An empty SupCode_ means no supplier link was found, so the call answers with state 0 and
        // a message instead of an empty result.
        if ("".equals(supCode))
            return new DataSet().setState(0).setMessage("您不是此客户的供应商，无法查询其采购订单！");
        BuildQuery bq = new BuildQuery(handle);
        bq.add("select TBNo_,TBDate_,ManageNo_,TOriAmount_,ReceiveDate_,Remark_,IsReturn_ from %s", "PurH");
        bq.byField("CorpNo_", handle.getCorpNo());
        bq.byField("SupCode_", supCode);
        bq.byParam("Final_=1");
        // The date range applies only when TBDate_From is present, and the number filter matches
        // either TBNo_ or ManageNo_.
        if (dataIn.hasValue("TBDate_From"))
            bq.byBetween("TBDate_", dataIn.getFastDate("TBDate_From"), dataIn.getFastDate("TBDate_To"));
        if (dataIn.hasValue("TBNo_"))
            bq.byLink(new String[] { "TBNo_", "ManageNo_" }, dataIn.getString("TBNo_"));
        bq.setOrderText("order by TBDate_ desc,TBNo_ desc");
        // The result is read-only and marked OK before being returned to the remote caller.
        return bq.openReadonly().setOk().disableStorage();
    }

    /**
     * 供应商（SupCorpNo_）导出本帐套发给它的已生效采购订单 TBNo_：单头与明细，明细的 CusPart_ 为本帐套料号，
     * PartCode_ 为供应商对应的料号（未对照时为空）
     */
    @Override
    public DataSet downloadCusDA(IHandle handle, DataRow dataIn) {
        String tbNo = dataIn.getString("TBNo_");
        if ("".equals(tbNo))
            return new DataSet().setState(0).setMessage("采购单号不允许为空！");
        // Both account numbers are escaped once here and then reused in every formatted SQL
        // fragment below.
        String corpNo = Utils.safeString(handle.getCorpNo());
        String supCorpNo = Utils.safeString(dataIn.getString("SupCorpNo_"));
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select h.* from %s h", "PurH");
        dsH.add("inner join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_", "supinfo");
        dsH.add("where h.CorpNo_='%s' and h.TBNo_='%s' and h.Final_=1", corpNo, Utils.safeString(tbNo));
        dsH.add("and s.VineCorp_='%s'", supCorpNo);
        dsH.openReadonly();
        // The supinfo join means the order is returned only if its supplier row links to the
        // requesting account; otherwise the reply has state 0 and a message.
        if (dsH.eof())
            return new DataSet().setState(0).setMessage(String.format("没有找到发给您的采购订单 %s！", tbNo));
        MysqlQuery dsB = new MysqlQuery(handle);
        // PartCode_ prefers the supplier's part_cus mapping, then a supplier PartInfo row with the
        // same code, then empty text. For example, own part "P1" mapped to "S9" gives "S9"; with
        // no mapping but a supplier PartInfo "P1" it gives "P1"; with neither it gives "".
        dsB.add("select b.It_,b.PartCode_ as CusPart_,coalesce(pc.PartCode_,pi.Code_,'') as PartCode_,");
        dsB.add("b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.ReceiveDate_,b.Remark_");
        dsB.add("from %s b", "PurB");
        dsB.add("left join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_=b.CorpNo_ and pc.CusPart_=b.PartCode_",
                "part_cus", supCorpNo);
        dsB.add("left join %s pi on pi.CorpNo_='%s' and pi.Code_=b.PartCode_", "PartInfo", supCorpNo);
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", corpNo, Utils.safeString(tbNo));
        dsB.add("order by b.It_");
        dsB.openReadonly();
        DataSet dataOut = new DataSet();
        // The head row is copied in full, but header fields are also repeated on each line, so an
        // order with no lines returns only the head.
        dataOut.head().copyValues(dsH.current());
        // 单头的管理编号与备注也写入每一笔明细，调用方只取回明细
        while (dsB.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(dsB.current());
            dataOut.setValue("cusCorpNo", handle.getCorpNo());
            dataOut.setValue("ManageNo_", dsH.getString("ManageNo_"));
            dataOut.setValue("RemarkH", dsH.getString("Remark_"));
        }
        return dataOut.setOk();
    }

    /**
     * 供应商（SupCorpNo_）导出本帐套发给它的已生效进货退回单 TBNo_：单头与明细，栏位同 downloadCusDA
     */
    @Override
    public DataSet downloadCusDA2(IHandle handle, DataRow dataIn) {
        // Same flow as downloadCusDA, but it reads TranA2H rows of type BG and omits ReceiveDate_
        // from the lines.
        String tbNo = dataIn.getString("TBNo_");
        if ("".equals(tbNo))
            return new DataSet().setState(0).setMessage("退货单号不允许为空！");
        String corpNo = Utils.safeString(handle.getCorpNo());
        String supCorpNo = Utils.safeString(dataIn.getString("SupCorpNo_"));
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select h.* from %s h", "TranA2H");
        dsH.add("inner join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_", "supinfo");
        dsH.add("where h.CorpNo_='%s' and h.TBNo_='%s' and h.TB_='BG' and h.Final_=1", corpNo,
                Utils.safeString(tbNo));
        dsH.add("and s.VineCorp_='%s'", supCorpNo);
        dsH.openReadonly();
        if (dsH.eof())
            return new DataSet().setState(0).setMessage(String.format("没有找到发给您的退货单 %s！", tbNo));
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.It_,b.PartCode_ as CusPart_,coalesce(pc.PartCode_,pi.Code_,'') as PartCode_,");
        dsB.add("b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_");
        dsB.add("from %s b", "TranA2B");
        dsB.add("left join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_=b.CorpNo_ and pc.CusPart_=b.PartCode_",
                "part_cus", supCorpNo);
        dsB.add("left join %s pi on pi.CorpNo_='%s' and pi.Code_=b.PartCode_", "PartInfo", supCorpNo);
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", corpNo, Utils.safeString(tbNo));
        dsB.add("order by b.It_");
        dsB.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(dsH.current());
        while (dsB.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(dsB.current());
            dataOut.setValue("cusCorpNo", handle.getCorpNo());
            dataOut.setValue("ManageNo_", dsH.getString("ManageNo_"));
            dataOut.setValue("RemarkH", dsH.getString("Remark_"));
        }
        return dataOut.setOk();
    }
}
