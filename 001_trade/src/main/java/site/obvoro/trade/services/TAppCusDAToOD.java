package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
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

/**
 * Prototype scope, so each call gets its own instance with its own request datasets.
 */
@Scope("prototype")
@Component
public class TAppCusDAToOD extends CustomService {

    /**
     * Asks the customer's own company, through a remote call, for documents addressed to this
     * company as their supplier.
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
        // The supplier code is the one under which the customer's company knows this company, so
        // the search runs with the customer's codes.
        var supCode = TAppCusShareBrand.GetMySupCode(this, cusCorpNo);

        DataRow svrHeadIn = new DataRow();
        // All caller fields are passed through unchanged; only SupCode_ is added or overwritten.
        svrHeadIn.copyValues(dataIn); // 导入查询条件
        svrHeadIn.setValue("SupCode_", supCode);

        var svr = TradeServices.ApiCusDAToOD.Search.callRemote( //
                new RemoteToken(this, cusCorpNo), svrHeadIn);

        // A remote failure is raised with the remote message, and nothing is appended to dataOut.
        DataValidateException.stopRun(svr.message(), !svr.isOk());
        DataSet cdsTmp = svr.dataOut();
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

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
        // The remote side is told which company is downloading by its corp number, not by a
        // supplier code.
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
        boolean Result = false;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        String CusCode = this.dataIn().head().getString("CusCode");
        // The corp lookup runs before the empty-code check, so an empty code can fail there with
        // CusNotFindException before the validation message is reached.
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
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            // A second call for the same order is refused rather than silently repeated, so each
            // order is marked as handled only once.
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
}
