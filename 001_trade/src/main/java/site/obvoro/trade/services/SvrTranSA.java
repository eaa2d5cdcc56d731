/*
 * Manages shipping-application documents. Each document is a header row in transah plus body rows
 * in transab, both keyed by CorpNo_ and TBNo_; the code also reads and updates purchase orders in
 * PurH and PurB. append creates a draft, modify rewrites its lines and total, and update_status
 * moves it between void (-1), draft (0) and confirmed (1, with Final_ set), checking the stored
 * Status_ first. A line tied to an order line is checked against the ordered quantity, less what
 * confirmed applications already cover, plus confirmed BG returns. Remote admin services supply
 * company short names, link records and stored options, and confirming or accepting sends messages
 * to the salespeople behind the orders.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.log.KnowallLog;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.SADefaultCusCorpNo;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Purh;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.mall.TSupAcceptValue;
import site.obvoro.common.message.queue.MessageQueue;
import site.obvoro.common.message.sender.MVSubscribeSender;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype scope makes the Spring container hand out a new instance on every lookup instead of
 * sharing one.
 */
@Component
@Scope("prototype")
public class SvrTranSA extends CustomService {

    /**
     * Lists this account's application headers for one SupCorpNo_, narrowed by optional date
     * range, status, search text and order number, and adds each row's company short name.
     */
    public boolean search() throws ServiceExecuteException, DataQueryException {
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);

        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.SupCorpNo_", headIn.getString("SupCorpNo_"));
        // Only TBDate_From is tested for presence; TBDate_To is read as given for the upper bound.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("Status_")) {
            // A Status_ of -2 selects every status above -1, so drafts and confirmed documents
            // appear and voided ones are left out; any other value must match exactly.
            if (headIn.getInt("Status_") == -2)
                f.byParam("h.Status_>-1");
            else
                f.byField("h.Status_", headIn.getInt("Status_"));
        }
        if (headIn.hasValue("SearchText_"))
            f.byLink(
                    new String[]{"h.ManageNo_", "h.Remark_", "h.TBNo_"},
                    headIn.getString("SearchText_"));
        if (headIn.hasValue("PurNo_")) {
            // The order-number filter keeps a header only when at least one of its body rows
            // carries that PurNo_; both literals pass through escapeSqlText, so a single quote in
            // the input is doubled instead of closing the literal.
            f.byParam(String.format(
                    "exists(select b.PurNo_ from %s b where b.CorpNo_='%s' and h.TBNo_=b.TBNo_ and b.PurNo_='%s')",
                    "transab", escapeSqlText(getCorpNo()), escapeSqlText(headIn.getString("PurNo_"))));
        }

        f.add("select h.* from %s h", "transah");
        f.setOrderText("order by TBNo_");
        f.open();

        dataOut().appendDataSet(f.dataSet());

        // 补充公司名称
        List<String> corpNoList = dataOut().records().stream().map(item -> item.getString("CorpNo_")).distinct().toList();
        // Every row already has CorpNo_ equal to getCorpNo() because of the filter above, so this
        // list holds at most one code; it is still joined with commas to fit the batch call's
        // input.
        if (!corpNoList.isEmpty()) {
            String corpNo = String.join(",", corpNoList);
            DataSet ourInfoSet = AdminServices.TAppOurInfo.batchDownload.callRemote(new CenterToken(this),
                            DataRow.of("CorpNo_", corpNo))
                    .getDataOutElseThrow();
            while (dataOut().fetch()) {
                if (ourInfoSet.locate("CorpNo_", dataOut().getString("CorpNo_"))) {
                    dataOut().setValue("CorpName_", ourInfoSet.getString("ShortName_"));
                } else {
                    // A row whose company has no short name in the remote result aborts the whole
                    // search with DataQueryException instead of leaving CorpName_ empty.
                    throw new DataQueryException(String.format("账套为%s的企业未查到简称", dataOut().getString("CorpNo_")));
                }
            }
        }

        return true;
    }

    /**
     * Returns one application: header fields plus display names in dataOut's head, and each body
     * line as a record.
     */
    public boolean download() throws ServiceExecuteException, DataValidateException, DataQueryException {
        DataRow headIn = dataIn().head();

        // 取出自身的出货申请单数据
        String tbNo = headIn.getString("TBNo_");
        // An empty TBNo_ is rejected before any query runs.
        if ("".equals(tbNo)) {
            throw new DataValidateException("错误的调用，出货申请单单号不允许为空！");
        }

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "transah");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsH.open();
        if (dsH.eof()) {
            throw new DataQueryException(String.format("没有找到出货申请单 %s", tbNo));
        }
        dataOut().head().copyValues(dsH.current());
        // 取制单人姓名
        String appUser = dsH.getString("AppUser_");
        // AppName_ and UpdateName_ turn the stored user codes into names through UserList;
        // CorpName_ is this account's own short name.
        dataOut().head().setValue("AppName_", UserList.getName(appUser));
        // 取改单人姓名
        String updateUser = dsH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName_", UserList.getName(updateUser));
        // 取发单人同公司名称
        String shortName = OurInfoList.getShortName(getCorpNo());
        dataOut().head().setValue("CorpName_", shortName);

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "transab");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsB.open();
        while (dsB.fetch()) {
            dataOut().append();
            dataOut().copyRecord(dsB.current());
            // IsFree_ is derived, not stored: a line counts as free when its SpareNum_ is above
            // zero, matching how modify stores spare lines.
            dataOut().setValue("IsFree_", dsB.getDouble("SpareNum_") > 0);
        }

        return true;
    }

    /**
     * Creates a draft header with a zero total and empty texts and returns its number; no body
     * lines are written here.
     */
    public boolean append() {
        try (Transaction tx = new Transaction(this)) {
            // The document number is the input TBNo_ when present, otherwise a new number of type
            // SA allocated by BuildTBNo.
            DataRow headIn = this.dataIn().head();
            // 通过分配获得单号
            String tbNo = headIn.hasValue("TBNo_") ? headIn.getString("TBNo_") : BuildTBNo.CreateOfTB(this, TBType.SA);
            MysqlQuery dsH = new MysqlQuery(this);
            // Capping the rows at zero means the open reads no existing records and only prepares
            // the table for the append below.
            dsH.setMaximum(0);
            dsH.add("select * from %s", "transah");
            dsH.add("where CorpNo_='%s'", getCorpNo());
            dsH.open();
            dsH.append();
            dsH.setValue("CorpNo_", getCorpNo());
            dsH.setValue("TBNo_", tbNo);
            dsH.setValue("TBDate_", new FastDate());
            dsH.setValue("SupCorpNo_", headIn.getString("SupCorpNo_"));
            dsH.setValue("ManageNo_", "");
            dsH.setValue("TOriAmount_", 0);
            dsH.setValue("Remark_", "");
            // Status 0 with Final_ false is the draft state that modify and update_status expect
            // for a new document.
            dsH.setValue("Status_", 0);
            dsH.setValue("Final_", false);
            dsH.setValue("UpdateUser_", this.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            dsH.setValue("AppUser_", this.getUserCode());
            dsH.setValue("AppDate_", new Datetime());
            // The number is written to dataOut only after the post and commit, so a caller does
            // not get a number back when either step throws.
            dsH.post();
            // 提交数据库更新
            tx.commit();
            // 把单号返回
            dataOut().head().setValue("TBNo_", tbNo);
        }
        return true;
    }

    /**
     * Saves a full edit of a draft. The header is written first. The body is then synchronised
     * with dataIn by It_, the total is recomputed from the lines, and the lines are renumbered
     * before the result is returned.
     */
    public boolean modify() throws TBNoNotFindException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            // This tests the Final_ flag sent by the caller; the stored Status_ is checked once
            // the header is loaded.
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            }
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo)) {
                throw new DataValidateException("单据编号不允许为空！");
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transah", this.getCorpNo(), tbNo);
            cdsTranH.open();
            if (cdsTranH.eof()) {
                throw new TBNoNotFindException(tbNo);
            }

            // 防止已确认数据被改写
            if (cdsTranH.getInt("Status_") == 1) {
                throw new DataValidateException("已确认的单据不可以进行修改保存！");
            }

            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transab", this.getCorpNo(), tbNo);
            cdsTranB.open();

            cdsTranH.edit();

            // 更新数据
            if (headIn.hasValue("TBDate_")) {
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            }
            // The TOriAmount_ from the input is written here but is replaced later in this method
            // by the sum of the saved lines.
            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
            cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());

            cdsTranH.post();

            // 先删除已经不存在的资料
            cdsTranB.first();
            // Deleting first leaves only lines the caller still sends, so the later locate on It_
            // finds exactly the rows to edit. The loop advances only on rows it keeps; a deleted
            // row is removed from under the cursor.
            while (!cdsTranB.eof()) {
                // 如果数据库中的明细id不存在于本次更新列表中，则删除之
                if (dataIn().locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                } else {
                    // No next() after delete, because the following row takes the removed row's
                    // place under the cursor.
                    cdsTranB.delete();
                }
            }

            // The 500-line limit is checked after the deletions, but the exception is thrown
            // before tx.commit, so the deletions are not committed by this method.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn().size() > 500);

            double toriAmount = 0;
            MysqlQuery dsBG = new MysqlQuery(this);
            // 更新明细表
            for (dataIn().first(); dataIn().fetch(); ) {
                // 更新资料
                int it = dataIn().getInt("It_");
                // Lines are matched on the caller's It_ values; renumbering happens only after
                // every line has been saved.
                if (cdsTranB.locate("It_", it)) {
                    // 已存在旧资料
                    cdsTranB.edit();
                } else {
                    // 新录入的数据
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    // A new line takes CorpNo_, TBNo_ and Final_ from the header so it belongs to
                    // this document.
                    cdsTranB.copyRecord(cdsTranH.current(), new String[]{
                            "CorpNo_", "TBNo_", "Final_"});
                }
                cdsTranB.setValue("PartCode_", dataIn().getString("PartCode_"));
                cdsTranB.setValue("Desc_", dataIn().getString("Desc_"));
                cdsTranB.setValue("Spec_", dataIn().getString("Spec_"));
                cdsTranB.setValue("Unit_", dataIn().getString("Unit_"));
                cdsTranB.setValue("Rate1_", dataIn().getDouble("Rate1_"));
                cdsTranB.setValue("Num1_", dataIn().getDouble("Num1_"));
                cdsTranB.setValue("Num_", dataIn().getDouble("Num_"));
                cdsTranB.setValue("GoodUP_", dataIn().getDouble("GoodUP_"));
                cdsTranB.setValue("Discount_", dataIn().getDouble("Discount_"));
                cdsTranB.setValue("OriUP_", dataIn().getDouble("OriUP_"));

                // A spare line stores its whole quantity in SpareNum_ and a zero amount, so it
                // adds nothing to the header total. For example, input Num_ 5 with SpareNum_ 1 is
                // saved as SpareNum_ 5 and OriAmount_ 0.
                if (dataIn().getDouble("SpareNum_") > 0) {
                    cdsTranB.setValue("SpareNum_", dataIn().getDouble("Num_"));
                    cdsTranB.setValue("OriAmount_", 0);
                } else {
                    cdsTranB.setValue("OriAmount_", dataIn().getDouble("OriAmount_"));
                }

                cdsTranB.setValue("Remark_", dataIn().getString("Remark_"));
                cdsTranB.setValue("PurNo_", dataIn().getString("PurNo_"));
                cdsTranB.setValue("PurIt_", dataIn().getInt("PurIt_"));
                cdsTranB.setValue("IsReturn_", dataIn().getBoolean("IsReturn_"));
                // The check reads the value just written, so a negative Num_ stops the save before
                // any comparison with the order.
                if (cdsTranB.getDouble("Num_") < 0) {
                    throw new DataValidateException("数量不允许小于0");
                }

                if (cdsTranB.current().hasValue("PurNo_") && cdsTranB.current().hasValue("PurIt_")) {

                    if (cdsTranB.getDouble("Num_") + getSANum(cdsTranB.getString("PurNo_"), cdsTranB.getString("PurIt_")) - getBGNum(dsBG, cdsTranB.getString("PurNo_"), cdsTranB.getString("PurIt_")) > getDANum(cdsTranB.getString("PurNo_"), cdsTranB.getString("PurIt_"))) {
                        throw new DataValidateException("数量不允许大于订单数量！");
                    }
                }

                // A zero conversion rate defaults to 1, with Num1_ set equal to Num_.
                if (dataIn().getDouble("Rate1_") == 0) {
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Num1_", dataIn().getDouble("Num_"));
                }

                // A zero discount is treated as no discount: Discount_ becomes 1 and GoodUP_ is
                // taken from OriUP_.
                if (cdsTranB.getDouble("Discount_") == 0) {
                    cdsTranB.setValue("Discount_", 1);
                    cdsTranB.setValue("GoodUP_", dataIn().getDouble("OriUP_"));
                }

                // The total sums the stored OriAmount_ after the spare rule above, so spare lines
                // add 0.
                toriAmount += cdsTranB.getDouble("OriAmount_");
                cdsTranB.post();
            }

            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", toriAmount);
            cdsTranH.post();

            // Renumbering runs after every line is posted. For example, surviving lines with It_
            // 1, 3 and 4 become 1, 2 and 3 in both the saved and the returned data.
            this.setBodyReindex(cdsTranB);

            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);

            tx.commit();
            return true;
        }
    }

    /**
     * Sums the non-spare quantities already placed on confirmed applications for one order line.
     * Lines on unconfirmed headers, or with SpareNum_ other than 0, are left out.
     */
    private double getSANum(String purNo, String purIt) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sum(b.Num_) as Num_ from %s b", "transab");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "transah");
        ds.add("where b.CorpNo_='%s' and b.PurNo_='%s' and b.PurIt_='%s' and h.Final_=1", getCorpNo(), purNo, purIt);
        ds.add("and SpareNum_=0");
        ds.open();
        return ds.getDouble("Num_");
    }

    /**
     * Reads the ordered quantity of one PurB line and returns 0 when that line does not exist.
     */
    private double getDANum(String purNo, String purIt) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Num_ from %s", "PurB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), purNo, purIt);
        ds.open();
        return ds.eof() ? 0 : ds.getDouble("Num_");
    }

    // 操作类型：-1=作废，0=撤消，1=确认
    public boolean update_status() throws TBNoNotFindException, DataValidateException {
        // One status change runs inside a transaction. The helper reloads the document and rejects
        // a repeated or disallowed move; commit is reached only when the helper returns normally.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            switch (status) {
                case -1:
                    // -1 voids the document through updateStatus3.
                    updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0: // 撤消操作，退回草稿状态
                    updateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1: // 确认操作
                    updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    // Any value other than -1, 0 and 1 is rejected before anything is loaded.
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            tx.commit();
            return true;
        }
    }

    /**
     * Picks a customer link where this account is the supplier, stores its CusCode_ as the default
     * customer option, and returns it; with no link it throws.
     */
    public boolean getDefaultCusCorpNo() throws DataQueryException {
        // The call asks for at most one link through MaxRecord_ 1, and the first returned row
        // becomes the default.
        ServiceSign svr = AdminServices.ApiLinkCard.getLinkBySupCode.callRemote(new CenterToken(this),
                DataRow.of("SupCorpNo_", getCorpNo(), "MaxRecord_", 1));
        DataSet ds = svr.dataOut();
        if (ds.eof()) {
            throw new DataQueryException("您还未与任何下游互联，请先互联后再执行此操作！");
        }
        String cusCode = ds.getString("CusCode_");
        SADefaultCusCorpNo option = Application.getBean(SADefaultCusCorpNo.class);
        // The option key is used as both Code_ and Name_ of the stored option.
        AdminServices.TAppVineOptions.saveOption.callRemote(
                new CenterToken(this), DataRow.of(
                        "CorpNo_", getCorpNo(),
                        "Code_", option.getKey(),
                        "Name_", option.getKey(),
                        "Value_", cusCode));
        dataOut().head().setValue("CusCorpNo_", cusCode);
        return true;
    }

    /**
     * Returns every customer link for this supplier account, with each customer's short name added
     * from one batch lookup.
     */
    public boolean getCusLink() throws ServiceExecuteException, DataQueryException {
        ServiceSign svr = AdminServices.ApiLinkCard.getLinkBySupCode.callRemote(
                new CenterToken(this), DataRow.of("SupCorpNo_", getCorpNo()));
        DataSet ds = svr.dataOut();
        dataOut().appendDataSet(ds);

        // 补充公司名称
        List<String> corpNoList = dataOut().records().stream().map(item -> item.getString("CusCode_")).distinct().toList();
        if (!corpNoList.isEmpty()) {
            String corpNo = String.join(",", corpNoList);
            DataSet ourInfoSet = AdminServices.TAppOurInfo.batchDownload.callRemote(new CenterToken(this),
                            DataRow.of("CorpNo_", corpNo))
                    .getDataOutElseThrow();
            while (dataOut().fetch()) {
                // Names are matched on CusCode_ here, and one missing name aborts the whole call.
                if (ourInfoSet.locate("CorpNo_", dataOut().getString("CusCode_"))) {
                    dataOut().setValue("ShortName_", ourInfoSet.getString("ShortName_"));
                } else {
                    throw new DataQueryException(String.format("账套为%s的企业未查到简称", dataOut().getString("CusCode_")));
                }
            }
        }

        return true;
    }

    /**
     * Writes the same option as getDefaultCusCorpNo, but with the customer code taken from the
     * input; an empty code is refused first.
     */
    public boolean saveOptions() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String cusCorpNo = headIn.getString("CusCorpNo_");
        DataValidateException.stopRun("下游帐套代码不允许为空", "".equals(cusCorpNo));
        SADefaultCusCorpNo option = Application.getBean(SADefaultCusCorpNo.class);
        AdminServices.TAppVineOptions.saveOption.callRemote(
                new CenterToken(this), DataRow.of(
                        "CorpNo_", getCorpNo(),
                        "Code_", option.getKey(),
                        "Name_", option.getKey(),
                        "Value_", cusCorpNo));
        return true;
    }

    // 接收 / 撤销
    public boolean acceptDA() throws DataValidateException, TBNoNotFindException, SupNotFindException {
        // Works on the purchase-order tables. It sets IsReturn_ on the PurH header, marks every
        // PurB line accepted or reset, and then notifies the order's salesperson.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("接收单号不允许空！", "".equals(tbNo));
        boolean isReturn = headIn.getBoolean("IsReturn_");
        DataSet cdsTranH;

        try (Transaction tx = new Transaction(this)) {
            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select * from %s", "PurH");
            dsH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
            dsH.open();
            if (dsH.eof()) {
                throw new TBNoNotFindException(tbNo);
            }

            dsH.edit();
            // True means accept and false means revert, matching the wording chosen in
            // sendAcceptMsg's subject.
            dsH.setValue("IsReturn_", isReturn);
            dsH.post();
            // The edited header is kept so the message can be built after the transaction has
            // closed.
            cdsTranH = dsH;

            MysqlQuery dsB = new MysqlQuery(this);
            dsB.add("select * from %s", "PurB");
            dsB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
            dsB.open();
            while (dsB.fetch()) {
                dsB.edit();
                if (isReturn) {
                    // Lines store the enum ordinal, so the order of TSupAcceptValue constants
                    // decides the stored number.
                    dsB.setValue("SupAccept_", TSupAcceptValue.savAccept.ordinal());
                } else {
                    dsB.setValue("SupAccept_", TSupAcceptValue.savNode.ordinal());
                }
                dsB.post();
            }

            // Commit comes before the message, so a missing supplier raises SupNotFindException
            // after the order changes are already saved.
            tx.commit();
        }

        // 发送接收 / 撤销 消息
        sendAcceptMsg(this, cdsTranH, isReturn);
        return true;
    }

    /**
     * Builds an HTML message for the order's SalesCode_ with date, number, manage number, remark
     * and a link to the order. The subject names the supplier's short name and the action taken.
     */
    private void sendAcceptMsg(IHandle handle, DataSet cdsTranH, boolean isReturn) throws SupNotFindException {
        // The supplier is found by this SupCode_ through the batch cache; when absent,
        // SupNotFindException is thrown before any message text is built.
        String supCode = cdsTranH.getString("SupCode_");

        // 找到下游供应商
        SupInfoEntity supInfo = EntityQuery.findBatch(handle, SupInfoEntity.class)
                .get(supCode)
                .orElseThrow(() -> new SupNotFindException(supCode));

        // 找到自己的业务员
        MessageQueue queue = new MessageQueue(cdsTranH.getString("SalesCode_"));
        queue.append("单据日期：%s ", cdsTranH.getFastDate("TBDate_"));
        queue.append("<br />");
        queue.append("采购单号：%s ", cdsTranH.getString("TBNo_"));
        queue.append("<br />");
        // An empty manage number or remark is shown as (空) so no line of the message is left
        // blank.
        queue.append("管理编号：%s ", "".equals(cdsTranH.getString("ManageNo_")) ? "(空)" : cdsTranH.getString("ManageNo_"));
        queue.append("<br />");
        queue.append("采购说明：%s", "".equals(cdsTranH.getString("Remark_")) ? "(空)" : cdsTranH.getString("Remark_"));
        queue.append("<br />");

        UrlRecord url = new UrlRecord();
        url.setName("点击查看");
        url.setSite("TFrmTranDA.modify");
        url.putParam("tbNo", cdsTranH.getString("TBNo_"));
        queue.append(String.format("采购明细：<a href=\"%s\">%s</a>", url.getUrl(), url.getName()));

        queue.setSubject("您下的采购订单被供应商 %s %s 了", supInfo.getShortName_(), isReturn ? "接收" : "撤销");
        queue.send(handle);
    }

    /**
     * Groups the application's lines by the salesperson of each linked purchase order and sends
     * one subscription message per salesperson listing that person's lines.
     */
    private void sendSAAcceptMsg(IHandle handle, String supCorpNo, DataSet cdsTranB) throws DataQueryException, UserNotFindException {
        // The supplier record must have VineCorp_ equal to the application's SupCorpNo_; otherwise
        // DataQueryException is thrown, which updateStatus1 only logs.
        SupInfoEntity supInfo = EntityOne.open(handle, SupInfoEntity.class,
                        where -> where.eq("VineCorp_", supCorpNo))
                .getElseThrow(() -> new DataQueryException("没有找到绑定公司别为 %s 供应商", supCorpNo));

        BatchCache<Purh> purH = EntityQuery.findBatch(handle, Purh.class);

        Map<String, String> map = new HashMap<>();
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            String salesCode = "";
            String purNo = cdsTranB.getString("PurNo_");
            String partCode = cdsTranB.getString("PartCode_");

            // 取得资讯的订单资料
            Purh purhInfo = purH.get(purNo).orElse(null);
            // The order's SalesCode_ is used when set, otherwise its AppUser_; lines whose order
            // is not found are grouped together under an empty salesperson code.
            if (purhInfo != null) {
                // 取出业务员
                salesCode = Utils.isEmpty(purhInfo.getSalesCode_()) ? purhInfo.getAppUser_() : purhInfo.getSalesCode_();
            }
            // 取出管理单号
            String purManageNo = getPurManageNo(purNo, cdsTranB.getString("PurIt_"));

            // Desc_ and Spec_ go through escapeHtml because they are placed inside link text.
            String subject = String.format(
                    "采购单号：<a href=\"TFrmTranDA.modify?tbNo=%s\">%s-%s</a>(%s) ，\n" +
                            "(%s)品名规格：<a href=\"PartInfo?code=%s\">%s %s</a>，出货数量：%s\n",
                    purNo, purNo, cdsTranB.getInt("PurIt_"), purManageNo,
                    partCode, partCode, escapeHtml(cdsTranB.getString("Desc_")),
                    escapeHtml(cdsTranB.getString("Spec_")), cdsTranB.getDouble("Num_"));
            String content = map.getOrDefault(salesCode, "");
            // The first line for a salesperson starts the text and each later one is appended
            // after <br/>, so two lines for one person give line1<br/>line2.
            map.put(salesCode, content.length() > 0 ? content + "<br/>" + subject : subject);
        }

        // One message is sent per distinct key, each titled with the supplier's short name.
        for (String key : map.keySet()) {
            String value = map.get(key);
            new MVSubscribeSender(key,
                    String.format("您下的采购订单供应商【%s】已做出货申请，请注意接收", supInfo.getShortName_()),
                    value)
                    .send(this);
        }
    }

    /**
     * Finds the manage number shown for an order line, returning an empty string for an empty
     * order number or when no row is found.
     */
    private String getPurManageNo(String purNo, String purIt) {
        if (Utils.isEmpty(purNo)) {
            return "";
        }
        MysqlQuery ds = new MysqlQuery(this);
        // 此帐套取单身的 ODManageNo_ 作为管理编号
        if ("214021".equals(getCorpNo())) {
            ds.add("select ODManageNo_ as ManageNo_ from %s", "PurB");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", getCorpNo(), purNo, purIt);
        } else {
            ds.add("select ManageNo_ from %s", "PurH");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), purNo);
        }
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    /**
     * Fills print data for one application. The header gets printable user names and company
     * names; body lines get OriAmount_ cleared when the supplier user's price setting is upHide.
     */
    public boolean getDetailData() throws ServiceExecuteException, DataQueryException {
        DataRow headIn = dataIn().head();
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();
        String tbNo = headIn.getString("TBNo_");
        String supCorpNo = headIn.getString("SupCorpNo_");
        String supUserCode = headIn.getString("SupUserCode");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and SupCorpNo_='%s' and TBNo_='%s'", "transah",
                getCorpNo(), supCorpNo, tbNo);
        cdsTmp.open();

        // The header must match both this account and the given SupCorpNo_; a mismatch is reported
        // as a wrong downstream.
        if (cdsTmp.eof()) {
            throw new DataQueryException("出货申请单下游有误，请您重新打开此单据进行打印！");
        }

        // H
        cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
        cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
        cdsTranH.setValue("Status_", cdsTmp.getInt("Status_"));
        cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
        cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
        // PrintUser_ and AppUser_ are resolved within the SupCorpNo_ account through getPrintName,
        // which falls back to the raw code.
        cdsTranH.setValue("PrintUser_", this.getPrintName(cdsTmp.getString("SupCorpNo_"), getUserCode()));

        // 公司名称
        ReportOptions app = new ReportOptions(this);
        cdsTranH.setValue("CusName_", app.getCorpName());
        String corpNo = cdsTmp.getString("SupCorpNo_");
        String shortName = OurInfoList.getShortName(corpNo);
        cdsTranH.setValue("CorpName_", shortName);
        cdsTranH.setValue("AppUser_", this.getPrintName(cdsTmp.getString("SupCorpNo_"), cdsTmp.getString("AppUser_")));

        // 根据是否允许单价显示，返回内容
        ReportOptions app2 = new ReportOptions(this, supCorpNo, supUserCode);
        // Only the upHide setting hides amounts; any other control value keeps them.
        boolean showInUP = app2.getShowInUP() != TUserUPControl.upHide;
        // cdsTmp is cleared and reused for the body query after the header values have been copied
        // out.
        cdsTmp.clear();
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transab", getCorpNo(), tbNo);
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current());
            if (!showInUP) {
                // OriAmount_ is zeroed only on the copy in dataOut; transab rows are not changed.
                cdsTranB.setValue("OriAmount_", 0);
            }
            cdsTranB.post();
        }

        return true;
    }

    /**
     * Asks the admin service for the user in the given account and returns its Name_, or the code
     * itself when no user comes back.
     */
    private String getPrintName(String supCorpNo, String userCode) {
        ServiceSign svr = AdminServices.ApiUserInfo.loadList.callRemote(new CenterToken(this),
                DataRow.of("CorpNo_", supCorpNo, "UserCode_", userCode));
        DataSet cdsUser = svr.dataOut();

        if (cdsUser.eof()) {
            return userCode;
        } else {
            return cdsUser.getString("Name_");
        }
    }

    /**
     * Lists accepted, confirmed purchase-order lines for the supplier behind SupCorpNo_. Each line
     * also gets how much is already on confirmed applications and how much is left.
     */
    public boolean searchProcess() throws DataValidateException {
        DataRow headIn = dataIn().head();

        // 找到供应商代码
        // 供应商代码转型
        String supCorpNo = headIn.getString("SupCorpNo_");

        // 用供应商公司代码，取供应商编号
        String supCode = MySupCorpInfo.getSupCode(this, getCorpNo(), supCorpNo);
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        // The supplier's company code is first mapped to this account's supplier code, because
        // PurH is filtered on SupCode_ rather than a company code.
        f.byField("h.SupCode_", supCode);
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        f.byField("h.IsReturn_", true); // 仅仅显示已接收的
        f.byField("h.Final_", true); // 仅仅显示已生效的
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("b.Desc_ like '%%%s%%'", escapeSqlText(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("b.Spec_ like '%%%s%%'", escapeSqlText(headIn.getString("Spec_"))));
        }

        if (headIn.hasValue("Finish_")) {
            f.byField("b.Finish_", headIn.getInt("Finish_"));
        }

        // NotFNum is the quantity not yet received: for example Num_ 100, InNum_ 70 and RetNum_ 5
        // give 35.
        f.add("select b.*,(b.Num_-b.InNum_+b.RetNum_) as NotFNum from %s h", "PurH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        f.open();

        // 计算 采购单上的单，已做出货申请单，但是还没有转入销售单的量
        MysqlQuery dsSA = new MysqlQuery(this);
        // Both queries are created once and cleared by the helpers for each row, so one object per
        // helper serves the whole loop.
        MysqlQuery dsBG = new MysqlQuery(this);

        dataOut().appendDataSet(f.dataSet());
        while (dataOut().fetch()) {
            // 获取已出货申请单数量
            double outNum = getSAOutNum(dsSA, dataOut().getString("TBNo_"), dataOut().getString("It_"));

            // 获取退换货单数量
            double bgNum = getBGNum(dsBG, dataOut().getString("TBNo_"), dataOut().getString("It_"));
            // Confirmed BG returns reduce the shipped figure. For Num_ 100, with 60 on confirmed
            // applications and 10 returned, SAOutNum is 50 and SANotFNum is 50.
            outNum = outNum - bgNum;

            dataOut().setValue("SAOutNum", outNum);
            dataOut().setValue("SANotFNum", dataOut().getDouble("Num_") - outNum);
        }

        return true;
    }

    /**
     * Sums quantities of one order line on confirmed documents of type BG in TranA2H and TranA2B,
     * clearing the passed query first so one object can serve many calls.
     */
    private double getBGNum(MysqlQuery ds, String purNo, String purIt) {
        ds.clear();
        ds.add("select sum(b.Num_) as Num from %s b", "TranA2B");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
        ds.add("where b.CorpNo_='%s' and b.PurNo_='%s' and b.PurIt_='%s' and h.Final_=1 and h.TB_='BG'", getCorpNo(), purNo, purIt);
        ds.open();
        return ds.getDouble("Num");
    }

    // 取采购订单指定单序已生效的出货申请数量
    private double getSAOutNum(MysqlQuery ds, String purNo, String purIt) {
        // Unlike getSANum, spare lines are included in this sum.
        ds.clear();
        ds.add("select sum(b.Num_) as Num from %s b", "transab");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "transah");
        ds.add("where b.CorpNo_='%s' and b.PurNo_='%s' and b.PurIt_='%s' and h.Final_=1", getCorpNo(), purNo, purIt);
        ds.open();
        return ds.getDouble("Num");
    }

    /**
     * Reverts a confirmed document to draft, clearing Final_ on the header and on every line and
     * writing a history entry.
     */
    private void updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException {
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException("不可以重复撤消单据！");
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"),
                    cdsTranH.getString("UpdateUser_")));
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // The header is already posted as draft when a line marked IsReturn_ is found; the
            // exception keeps update_status from reaching its commit.
            if (cdsTranB.getBoolean("IsReturn_")) {
                throw new DataValidateException(
                        String.format("序 %s 已被下游接收并转进货单，不允许撤销！", cdsTranB.getInt("It_")));
            }

            cdsTranB.edit();
            // 状态: 0=草稿,1=已审核;
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
        }

        var tempStr = String.format("%s 撤消了已生效的出货申请单 %s", this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Confirms a draft: sets Status_ 1 and Final_, validates each line, recomputes the total, and
     * notifies the ordering salespeople.
     */
    private void updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException {
        double fOriAmount = 0;
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == 1) {
            throw new DataValidateException("不可以重复确认单据！");
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以确认已作废单据！");
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        // 状态: 0=草稿,1=已审核;
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());

        cdsTranH.post();

        // The header is already posted as confirmed when an empty body is found; the exception
        // keeps update_status from reaching its commit.
        if (cdsTranB.eof()) {
            throw new DataValidateException("单身记录为空，不允许确认单据！");
        }

        // 检查数据是否合理
        List<String> items = new ArrayList<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // 判断是否有重复商品记录，以订单号ID，判断
            String partCodeFree = cdsTranB.getString("PartCode_") + "`"
                    + (cdsTranB.getDouble("SpareNum_") > 0 ? "1" : "0") + "`" + cdsTranB.getString("PurNo_") + "`"
                    + cdsTranB.getString("PurIt_");

            if (items.contains(partCodeFree)) {
                throw new DataValidateException(
                        String.format("单据中包含了重复商品 %s[%s]，不允许生效，请确认！", cdsTranB.getString("PartCode_"),
                                cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
            }

            items.add(partCodeFree);

            cdsTranB.edit();
            // The zero-price check applies to spare lines too, even though their amount is 0.
            if (cdsTranB.getDouble("OriUP_") == 0) {
                throw new DataValidateException("出货申请单中包含了单价为零的商品，不允许生效！");
            }

            cdsTranB.setValue("Final_", true);
            // The header total is rebuilt from the lines, replacing whatever modify stored.
            fOriAmount += cdsTranB.getDouble("OriAmount_");
            cdsTranB.post();
        }

        cdsTranH.edit();
        cdsTranH.setValue("TOriAmount_", fOriAmount);
        cdsTranH.post();

        // 给供应商发订阅通知
        String supCorpNo = cdsTranH.getString("SupCorpNo_");
        // These two exception types are logged with account, supplier and number and do not undo
        // the confirmation; other exceptions still propagate.
        try {
            this.sendSAAcceptMsg(this, supCorpNo, cdsTranB);
        } catch (DataQueryException | UserNotFindException e) {
            log.error(e.getMessage(), KnowallLog.of(e, getCorpNo(), supCorpNo, cdsTranH.getString("TBNo_")));
        }

        var tempStr = String.format("%s 确认了草稿状态的出货申请单 %s", this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Voids a draft: only Status_ changes to -1, while the lines and Final_ keep their values.
     */
    private void updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException {
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        // A confirmed document has to be reverted with status 0 before it can be voided.
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        var tempStr = String.format("%s 作废了草稿状态的出货申请单 %s", this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    // 打开表，使表处于可编辑状态
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        // Loads the header and then the body for one document into the given queries, clearing
        // earlier SQL so the objects can be reused. A missing header throws; an empty body does
        // not.
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transah", this.getCorpNo(), tbNo);
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transab", this.getCorpNo(), tbNo);
        cdsTranB.open();
    }

    /**
     * Doubles backslashes and single quotes for use inside a quoted SQL literal: it's becomes
     * it''s, a\b becomes a\\b, and null becomes an empty string.
     */
    private static String escapeSqlText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Replaces & first so the entities produced for the other characters are not escaped again;
     * for example <a&b> becomes &lt;a&amp;b&gt;, and null becomes an empty string.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Sets each body line's It_ to its record position, giving a continuous sequence starting at
     * 1.
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * Uses the same filters as search but returns one row per body line joined to its header. The
     * header and body remarks are aliased HRemark and BRemark so both survive.
     */
    public boolean exportList() throws DataValidateException, TBNoNotFindException, ServiceExecuteException {
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);

        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.SupCorpNo_", headIn.getString("SupCorpNo_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") == -2)
                f.byParam("h.Status_>-1");
            else
                f.byField("h.Status_", headIn.getInt("Status_"));
        }
        if (headIn.hasValue("SearchText_"))
            f.byLink(
                    new String[]{"h.ManageNo_", "h.Remark_", "h.TBNo_"},
                    headIn.getString("SearchText_"));
        if (headIn.hasValue("PurNo_")) {
            f.byParam(String.format(
                    "exists(select b.PurNo_ from %s b where b.CorpNo_='%s' and h.TBNo_=b.TBNo_ and b.PurNo_='%s')",
                    "transab", escapeSqlText(getCorpNo()), escapeSqlText(headIn.getString("PurNo_"))));
        }

        f.add("select h.TBNo_,b.It_,h.TBDate_,h.CorpNo_,h.TOriAmount_,h.ManageNo_,h.Status_,h.Remark_ as HRemark,b.PurNo_,b.PurIt_,");
        f.add("b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.GoodUP_,b.Discount_,b.OriUP_,b.OriAmount_,b.Remark_ as BRemark ");
        f.add("from %s h", "transah");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "transab");
        // The query sets no sort order and is opened read-only, since the rows are only copied to
        // dataOut.
        var open = f.openReadonly();

        dataOut().appendDataSet(open);

        // 补充公司名称
        List<String> corpNoList = dataOut().records().stream().map(item -> item.getString("CorpNo_")).distinct()
                .toList();
        if (!corpNoList.isEmpty()) {
            String corpNo = String.join(",", corpNoList);
            DataSet ourInfoSet = AdminServices.TAppOurInfo.batchDownload.callRemote(new CenterToken(this),
                            DataRow.of("CorpNo_", corpNo))
                    .getDataOutElseThrow();
            while (dataOut().fetch()) {
                if (ourInfoSet.locate("CorpNo_", dataOut().getString("CorpNo_"))) {
                    dataOut().setValue("CorpName_", ourInfoSet.getString("ShortName_"));
                } else {
                    // A missing name raises DataValidateException here, whereas search raises
                    // DataQueryException for the same case.
                    throw new DataValidateException(String.format("账套为%s的企业未查到简称", dataOut().getString("CorpNo_")));
                }
            }
        }
        return true;
    }
}
