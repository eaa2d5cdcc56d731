/*
 * Handles inquiry documents: a head in tranxjh, its body lines in tranxjb, and per-supplier quote
 * rows in supxjinfo, every query restricted to the session's CorpNo_. Each public service method
 * reads dataIn().head(), and the modify paths also read dataIn rows; it then runs MysqlQuery or
 * BuildQuery SQL and fills dataOut(). Write methods run inside a Transaction that reaches
 * tx.commit() only after every check has passed. update_status hands off to private helpers that
 * reload the document through openTranDetail and move Status_ among 0 (draft), 1 (effective) and
 * -1 (void). updateSupXJ_status sets or clears supplier-side SupFinal_ flags and sends a
 * MessageQueue notice to the document's creator. The ApiTranXJ overloads set session, dataIn and
 * dataOut on this instance before calling the matching method, and the prototype scope gives each
 * bean lookup its own instance to hold those datasets.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UrlRecord;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.message.queue.MessageQueue;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.trade.api.ApiTranXJ;

/**
 * 询价
 */
@Component
@Scope("prototype")
public class SvrTranXJ extends CustomService implements ApiTranXJ {

    /**
     * 查询询价单
     */
    public boolean search() {
        // Only the CorpNo_ filter is unconditional; each other filter is added only when hasValue
        // reports a value, so an empty head lists every inquiry head of the company, ordered by
        // TBNo_.
        DataRow headIn = dataIn().head();

        BuildQuery builder = new BuildQuery(this);
        builder.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            // The date range is applied only when TBDate_From has a value; TBDate_To is read in
            // the same call as the upper bound.
            builder.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("SupCode_"))//按供应商检索【询价单】
            builder.byLink(new String[]{"SupCode_"}, headIn.getString("SupCode_"));
        if (headIn.hasValue("Status_")) {
            // Status_ -2 means "not voided": the raw condition Status_>-1 keeps drafts (0) and
            // effective documents (1). Any other value is matched exactly, so -1 lists only voided
            // documents.
            if (headIn.getInt("Status_") == -2) {
                builder.byParam("Status_>-1");
            } else {
                builder.byField("Status_", headIn.getInt("Status_"));
            }
        }
        // SearchText_ is matched through byLink against both ManageNo_ and Remark_.
        if (headIn.hasValue("SearchText_"))
            builder.byLink(new String[]{"ManageNo_", "Remark_"}, headIn.getString("SearchText_"));
        builder.add("select * from %s", "tranxjh");
        builder.setOrderText("order by TBNo_");
        builder.open();
        // The head rows are copied into dataOut first, so the loop below adds SupName to those
        // output rows in place.
        dataOut().appendDataSet(builder.dataSet());
        //询价单的供应商查询
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (this.dataOut().fetch()) {
            var supCode = this.dataOut().getString("SupCode_");
            // SupCode_ holds comma-separated supplier codes. Each code is mapped to its short name
            // and followed by '、', so "S1,S2" becomes name1、name2、 with a trailing separator.
            var arr = supCode.split(",");
            var supName = "";
            for (String s : arr) {
                supName += sl.getOrDefault(SupInfoEntity::getShortName_, s) + "、";
            }
            dataOut().setValue("SupName", supName);
        }
        return true;
    }

    /**
     * 下载询价单
     *
     * @throws WorkingException 抛出异常
     */
    public boolean download() throws WorkingException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // An empty TBNo_ is refused before any query runs.
        if ("".equals(tbNo))
            throw new WorkingException("错误的调用，询价单单号不允许为空！");
        // 主档信息
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "tranxjh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), sqlValue(tbNo));
        dsH.open();
        if (dsH.eof())
            throw new WorkingException(String.format("没有找到询价单 %s", tbNo));
        // The stored head is copied as is; the two user codes are then also returned as display
        // names in AppName_ and UpdateName_.
        this.dataOut().head().copyValues(dsH.current());
        String appUser = dsH.getString("AppUser_");
        dataOut().head().setValue("AppName_", UserList.getName(appUser));
        String updateUser = dsH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName_", UserList.getName(updateUser));
        // 单身记录
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "tranxjb");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), sqlValue(tbNo));
        dsB.open();
        // Body lines become the dataOut rows; a document with no lines still returns true with
        // only the head filled.
        dataOut().appendDataSet(dsB);
        return true;
    }

    /**
     * 下载上游报价的询价单
     *
     * @throws WorkingException 抛出异常
     */
    public boolean downloadSupXJ() throws WorkingException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if ("".equals(tbNo))
            throw new WorkingException("错误的调用，询价单单号不允许为空！");
        String supCode = headIn.getString("SupCode_");
        if ("".equals(supCode))
            throw new WorkingException("询价供应商不允许为空！");
        // 主档信息
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "tranxjh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), sqlValue(tbNo));
        dsH.open();
        if (dsH.eof())
            throw new WorkingException(String.format("没有找到询价单 %s", tbNo));
        dataOut().head().copyValues(dsH.current());
        String appUser = dsH.getString("AppUser_");
        dataOut().head().setValue("AppName_", UserList.getName(appUser));
        String updateUser = dsH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName_", UserList.getName(updateUser));
        // 单身记录
        MysqlQuery dsB = new MysqlQuery(this);
        // The rows come from supxjinfo rather than tranxjb: only this supplier's quote lines that
        // are not voided (Status_>-1).
        dsB.add("select * from %s", "supxjinfo");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), sqlValue(tbNo));
        dsB.add("and SupCode_='%s' and Status_>-1", sqlValue(supCode));
        dsB.open();
        boolean result = false;
        // SupFinal is true as soon as one fetched row has SupFinal_ set, and the loop stops there;
        // with no rows it stays false.
        while (dsB.fetch()) {
            if (dsB.getBoolean("SupFinal_")) {
                result = true;
                break;
            }
        }
        dataOut().head().setValue("SupFinal", result);
        dataOut().appendDataSet(dsB);
        return true;
    }


    /**
     * 新增询价单
     *
     * @return true or false
     * @throws DataValidateException 抛出异常
     */
    public boolean append() throws DataValidateException {
        // All writes run inside this Transaction. tx.commit() follows the head post, so an
        // exception thrown earlier means it is never reached.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            //询价供应商
            String supCode = headIn.getString("SupCode_");
            // An empty supplier code stops the call before a document number is generated.
            DataValidateException.stopRun("询价供应商不允许为空！", "".equals(supCode));
            String tbNo;
            // A caller-supplied TBNo_ is used as given; otherwise BuildTBNo issues a new number of
            // type XJ.
            if (headIn.hasValue("TBNo_"))
                tbNo = headIn.getString("TBNo_");
            else {
                tbNo = BuildTBNo.CreateOfTB(this, TBType.XJ);
            }
            MysqlQuery dsH = new MysqlQuery(this);
            // setMaximum(0) loads no existing rows; the query is opened only so that append() can
            // add the new head.
            dsH.setMaximum(0);
            dsH.add("select * from %s", "tranxjh");
            dsH.add("where CorpNo_='%s'", this.getCorpNo());
            dsH.open();
            dsH.append();
            dsH.setValue("CorpNo_", this.getCorpNo());
            dsH.setValue("TBNo_", tbNo);
            dsH.setValue("TBDate_", new FastDate());//默认今天
            dsH.setValue("SupCode_", supCode);
            dsH.setValue("ManageNo_", "");
            dsH.setValue("Remark_", "");
            // A new document starts as a draft with Final_ false and no body lines; lines are
            // added later through modify.
            dsH.setValue("Status_", 0);//默认草稿
            dsH.setValue("Final_", false);
            dsH.setValue("UpdateUser_", this.getUserCode());//获取当前用户代号
            dsH.setValue("UpdateDate_", new Datetime());
            dsH.setValue("AppUser_", this.getUserCode());//获取当前用户代号
            dsH.setValue("AppDate_", new Datetime());
            dsH.post();
            tx.commit();
            // The number is returned so the caller can use it in later modify, download or status
            // calls.
            this.dataOut().head().setValue("TBNo_", tbNo);
        }
        return true;
    }

    /**
     * 修改询价单
     *
     * @return true or false
     * @throws TBNoNotFindException  抛出异常
     * @throws DataValidateException 抛出异常
     * @throws WorkingException      抛出异常
     */
    public boolean modify() throws TBNoNotFindException, DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            // Final_ from the request head is checked first, then Status_ from the stored head.
            // Only Status_ 1 is blocked here, so voided documents (-1) pass this check.
            if (headIn.getBoolean("Final_"))
                throw new WorkingException("调用错误，不能保存已生效的数据！");
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo))
                throw new WorkingException("单据编号不允许为空！");
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "tranxjh", this.getCorpNo(), sqlValue(tbNo));
            cdsTranH.open();
            if (cdsTranH.eof()) {
                throw new TBNoNotFindException(tbNo);
            }
            if (cdsTranH.getInt("Status_") == 1) {
                throw new WorkingException("已确认的单据不可以进行修改保存！");
            }
            // 打开单身
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "tranxjb", this.getCorpNo(), sqlValue(tbNo));
            cdsTranB.open();

            // 定位、修正主档的基本栏位
            cdsTranH.edit();
            // TBDate_ and SupCode_ are overwritten only when sent. ManageNo_ and Remark_ are
            // always written, so leaving them out replaces the stored values with whatever
            // getString returns.
            if (headIn.hasValue("TBDate_"))
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            if (headIn.hasValue("SupCode_"))
                cdsTranH.setValue("SupCode_", headIn.getString("SupCode_"));
            cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());//获取当前用户代号
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            // 对齐单身记录
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                if (dataIn().locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                    continue;
                }
                cdsTranB.delete();
            }
            // The 500-line limit counts incoming rows. It is checked after the deletions but
            // before any insert or update, and throwing here skips tx.commit().
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn().size() > 500);
            // 补充或修改单据记录
            dataIn().first();
            // Each incoming row is matched to a stored line by It_ and updated; unmatched rows
            // become new lines that copy CorpNo_, TBNo_ and Final_ from the head.
            while (dataIn().fetch()) {
                int it = dataIn().getInt("It_");
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.copyRecord(cdsTranH.current(), new String[]{"CorpNo_", "TBNo_", "Final_"});
                }
                cdsTranB.setValue("PartCode_", dataIn().getString("PartCode_"));
                cdsTranB.setValue("Desc_", dataIn().getString("Desc_"));
                cdsTranB.setValue("Spec_", dataIn().getString("Spec_"));
                cdsTranB.setValue("Unit_", dataIn().getString("Unit_"));
                cdsTranB.setValue("Remark_", dataIn().getString("Remark_"));
                cdsTranB.setValue("Num_", dataIn().getDouble("Num_"));
                cdsTranB.setValue("MinUP_", dataIn().getDouble("MinUP_"));
                cdsTranB.setValue("MaxUP_", dataIn().getDouble("MaxUP_"));
                cdsTranB.setValue("AvgUP_", dataIn().getDouble("AvgUP_"));
                // 记录检查
                if (cdsTranB.getDouble("Num_") < 0)
                    throw new WorkingException("数量不允许小于0");
                // Num_ is checked on the value just set, before post. A negative value aborts;
                // zero is accepted here but is rejected later by confirmation in updateStatus1.
                cdsTranB.post();
            }
            // 进行单身的自动重新排序
            setBodyReindex(cdsTranB);// 返回主档、子表的数据资料
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
            return true;
        }
    }

    /**
     * 修改上游报价信息
     *
     * @throws WorkingException 抛出异常
     */
    public boolean modifySupXJ() throws WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo))
                throw new WorkingException("询价单号不允许为空！");
            String supCode = headIn.getString("SupCode_");
            if ("".equals(supCode))
                throw new WorkingException("询价供应商不允许为空！");

            // 打开单身
            MysqlQuery ds = new MysqlQuery(this);
            // Only this supplier's quote rows for the document are opened.
            ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "supxjinfo", this.getCorpNo(), sqlValue(tbNo));
            ds.add("and SupCode_='%s'", sqlValue(supCode));
            ds.open();

            //修改询价供应商单价信息
            dataIn().first();
            while (dataIn().fetch()) {
                int it = dataIn().getInt("It_");
                // Incoming rows only update Remark_ and OriUP_ on existing quote rows matched by
                // It_. Rows with no match are ignored, and nothing is inserted.
                if (ds.locate("It_", it)) {
                    ds.edit();
                    ds.setValue("Remark_", dataIn().getString("Remark_"));
                    ds.setValue("OriUP_", dataIn().getDouble("OriUP_"));
                    // 记录检查
                    if (ds.getDouble("OriUP_") < 0)
                        throw new WorkingException("单价不允许小于0");
                    // A negative OriUP_ throws before post, so the transaction is left
                    // uncommitted.
                    ds.post();
                }
            }
            // All of this supplier's quote rows are returned, including the ones just edited.
            dataOut().appendDataSet(ds);
            tx.commit();
        }
        return true;
    }

    /**
     * 询价单状态
     *
     * @throws TBNoNotFindException   抛出异常
     * @throws DataValidateException  抛出异常
     * @throws WorkingException       抛出异常
     */
    public boolean update_status() throws TBNoNotFindException, DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            // Status_ selects the action: -1 voids (updateStatus3), 0 reverts to draft and 1
            // confirms. Any other value throws before anything is written. Both queries start
            // empty and are filled by openTranDetail inside each helper.
            switch (status) {
                case -1: // 做废操作
                    updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0: // 撤消操作
                    updateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1: // 确认采购询价请求
                    updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            // Commit happens only when the helper returns normally; any exception it throws leaves
            // the changes uncommitted.
            tx.commit();
            return true;
        }
    }

    /**
     * 供应商报价状态修改
     *
     * @throws TBNoNotFindException  抛出异常
     * @throws DataValidateException 抛出异常
     * @throws WorkingException      抛出异常
     */
    public boolean updateSupXJ_status() throws TBNoNotFindException, DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            String supCode = headIn.getString("SupCode_");
            // 0 withdraws a supplier's quote and 1 confirms it; any other value throws before any
            // query runs.
            switch (status) {
                case 0: // 撤消操作
                    updateSupXJStatus0(tbNo, supCode);
                    break;
                case 1: // 供应商报价确认
                    updateSupXJStatus1(tbNo, supCode);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            tx.commit();
            return true;
        }
    }

    /**
     * 报价撤销
     */
    private void updateSupXJStatus0(String tbNo, String supCode)
            throws TBNoNotFindException, WorkingException {
        // 验证单号
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "tranxjh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), sqlValue(tbNo));
        dsH.open();
        if (dsH.eof())
            throw new TBNoNotFindException(tbNo);
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "supxjinfo");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and SupCode_='%s'", this.getCorpNo(), sqlValue(tbNo),
                sqlValue(supCode));
        ds.open();
        // A quote row already at Status_ 1 aborts the withdrawal. Rows fetched before it already
        // had SupFinal_ cleared, but the exception keeps updateSupXJ_status from reaching
        // tx.commit().
        while (ds.fetch()) {
            if (ds.getInt("Status_") == 1) {
                throw new WorkingException("询价单下游已确认，无法撤销！");
            }
            ds.edit();
            ds.setValue("SupFinal_", false);
            ds.post();
        }
        //上游报价撤销,则记录QueueMQ消息
        String userCode = dsH.getString("AppUser_");
        var supName = EntityQuery.findBatch(this, SupInfoEntity.class).getOrDefault(SupInfoEntity::getShortName_, supCode);
        // 存放消息
        MessageQueue queue = new MessageQueue();
        queue.setCorpNo(this.getCorpNo());
        queue.setUserCode(userCode);
        queue.setSubject("上游 %s(%s) 撤销了对您的询价单 %s 进行的报价", supName, supCode, tbNo);
        queue.send(this);
    }

    /**
     * 供应商报价确认
     */
    private void updateSupXJStatus1(String tbNo, String supCode) throws TBNoNotFindException {
        // 验证单号
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "tranxjh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), sqlValue(tbNo));
        dsH.open();
        if (dsH.eof())
            throw new TBNoNotFindException(tbNo);
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "supxjinfo");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and SupCode_='%s'", this.getCorpNo(), sqlValue(tbNo),
                sqlValue(supCode));
        ds.open();
        // Every quote row of this supplier gets SupFinal_ true with no status check. The notice is
        // still sent when there are no rows.
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("SupFinal_", true);
            ds.post();
        }
        //上游确认报价,则记录QueueMQ消息
        String userCode = dsH.getString("AppUser_");
        var supName = EntityQuery.findBatch(this, SupInfoEntity.class).getOrDefault(SupInfoEntity::getShortName_, supCode);
        // 存放消息
        MessageQueue queue = new MessageQueue();
        queue.setCorpNo(this.getCorpNo());
        queue.setUserCode(userCode);
        queue.setSubject("上游 %s(%s) 对您的询价单 %s 进行了报价并已确认", supName, supCode, tbNo);
        // The message body gets a link to FrmReviewSupXJ.detail that carries tbNo and supCode, so
        // the recipient can open this supplier's quote.
        UrlRecord url = new UrlRecord();
        url.setName("点击查看");
        url.setSite("FrmReviewSupXJ.detail");
        url.putParam("tbNo", tbNo);
        url.putParam("supCode", supCode);
        queue.append(String.format("订单明细：<a href='%s'>%s</a> ", url.getUrl(), url.getName()));
        queue.send(this);
    }

    /**
     * 进行撤消单据的操作
     *
     */
    private void updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException, WorkingException {
        // All three status helpers check the same permission code. Cancelling requires isCancel;
        // confirming and voiding require isFinish and isRecycle.
        PassportRecord ps = new PassportRecord(this, "make.stdcost.material");
        // 判断是否拥有权限
        DataValidateException.stopRun("您没有询价单撤销权限，不允许撤销！", !ps.isCancel());// 无权撤销单据
        // 打开单据资料，继续判断
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        // A draft cannot be cancelled again. A voided document is refused with the user and time
        // from UpdateUser_ and UpdateDate_, which updateStatus3 writes when it voids.
        if (cdsTranH.getInt("Status_") == 0) {
            throw new WorkingException("不可以重复撤消单据！");
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new WorkingException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"),cdsTranH.getString("UpdateUser_")));
        }
        // 未作废的单据开始自动处理
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);//0:草稿,1:生效,-1:废弃
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());//获取当前用户代号
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
        }

        // 判断是否供应商有报价记录
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);// 只取第1笔
        ds.add("select * from %s", "supxjinfo");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and OriUP_<>0", this.getCorpNo(), sqlValue(tbNo));
        ds.open();
        // 当供应商有报价记录时，不允许撤单！
        if (!ds.eof()) {
            throw new WorkingException(String.format("您的询价单 %s 已有上游进行报价，不允许撤销！", tbNo));
        }

        // 对【供应商询价附表】的资料进行删除
        AsyncService app = new AsyncService(this);
        app.setSign(CrmServices.SvrTaskTranXJ.delete);//删除供应商询价附表数据
        app.dataIn().head().setValue("TBNo_", tbNo);//询价单号
        app.setSubject("询价单撤销删除供应商询价附表");
        app.exec();
        // 记录历史
        String tempStr = String.format("%s 撤消了已生效的询价单 %s", this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * 进行确认单据的操作
     *
     */
    private void updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException, WorkingException {
        // Confirmation requires isFinish on the same permission code used by cancel and void.
        PassportRecord ps = new PassportRecord(this, "make.stdcost.material");
        DataValidateException.stopRun("您没有询价单生效权限，不允许生效！", !ps.isFinish());
        // 打开单据资料
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        //检查询价供应商不能少于3个
        var supCode = cdsTranH.getString("SupCode_");
        // At least three comma-separated supplier codes are required. "S1,S2" splits into 2 and is
        // refused, and an empty SupCode_ splits into one empty element and is also refused. This
        // check comes before the status checks.
        var arr = supCode.split(",");
        if (arr.length < 3) {
            throw new WorkingException("该询价单询价供应商小于3个，不允许生效！");
        }
        if (cdsTranH.getInt("Status_") == 1) {
            throw new WorkingException("不可以重复确认单据！");
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new WorkingException("不可以确认已作废单据！");
        }
        //未作废单据开始自动处理
        // 更新主档状态资料
        cdsTranH.edit();
        // The head is posted as effective before the body is checked; if a body check throws, the
        // transaction is not committed.
        cdsTranH.setValue("Status_", 1);//0:草稿,1:生效,-1:废弃
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());//获取当前用户代号
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        //更新询价单单身资料
        //单据检查
        if (cdsTranB.eof())
            throw new WorkingException("单身记录为空，不允许确认单据！");
        // 进行单身循环检查处理
        cdsTranB.first();
        // Every line needs Num_ greater than 0. An empty body has already been refused by the eof
        // check above.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            //检查询价供应商单身数量
            if (cdsTranB.getDouble("Num_") <= 0) {
                throw new WorkingException("询价单中包含了数量为零或小于零的商品，不允许生效！");
            }
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
        }
        //插入询价单附表供应商资料
        AsyncService app = new AsyncService(this);
        app.setSign(CrmServices.SvrTaskTranXJ.append);//插入供应商询价附表
        app.dataIn().head().setValue("TBNo_", tbNo);//询价单号
        app.setSubject("询价单生效插入供应商询价附表");
        app.exec();
        // 记录历史
        String tempStr = String.format("%s 确认了草稿状态的询价单 %s", this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * 进行作废单据的操作
     *
     */
    private void updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException, WorkingException {
        PassportRecord ps = new PassportRecord(this, "make.stdcost.material");
        // Voiding requires isRecycle.
        DataValidateException.stopRun("您没有询价单作废权限，不允许作废！", !ps.isRecycle());// 无权作废单据
        // 打开单据资料，继续判断
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        // Only a non-final document can be voided. An effective one must first be reverted through
        // status 0, and a document already at -1 is refused.
        if (cdsTranH.getInt("Status_") == -1) {
            throw new WorkingException("不可以重复作废单据！");
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new WorkingException("您不可以直接作废已生效的单据！");
        }
        // 更新主档状态资料
        cdsTranH.edit();
        // Only the head changes: Status_ becomes -1 while Final_ and the body lines stay as they
        // are.
        cdsTranH.setValue("Status_", -1);//0:草稿,1:生效,-1:废弃
        cdsTranH.setValue("UpdateUser_", this.getUserCode());//获取当前用户代号
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        // 记录历史
        String tempStr = String.format("%s 作废了草稿状态的询价单 %s", this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * 依指定的TBNo，返回参数所表述的单据记录
     *
     * @throws TBNoNotFindException  没有主档记录时，抛出异常！
     */
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException {
        // Passing false makes a missing head always throw TBNoNotFindException.
        openTranDetail(cdsTranH, cdsTranB, tbNo, false);
    }

    /**
     * 依指定的TBNo，返回参数所表述的单据记录
     *
     * @throws TBNoNotFindException  AllowEof为false且没有主档记录时，抛出异常！
     */
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean AllowEof)
            throws TBNoNotFindException {
        // 获取询价单主 资料
        cdsTranH.clear();
        // add() appends to the query text, as the two-call queries elsewhere show. The clear()
        // just before it keeps each reused query object to this single statement.
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "tranxjh", this.getCorpNo(), sqlValue(tbNo));
        cdsTranH.open();
        // With AllowEof true a missing head passes silently, and the body query then opens with no
        // rows.
        if (!AllowEof) {
            if (cdsTranH.eof()) {
                throw new TBNoNotFindException(tbNo);// 没有找到相关的询价单
            }
        }
        // 获取询价单单身资料
        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "tranxjb", this.getCorpNo(), sqlValue(tbNo));
        cdsTranB.open();
    }

    /*
     * 依传入的数据集，自动进行序号的重排
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        // It_ is set to each row's recNo() in cursor order, so gaps left by deleted lines close up
        // into consecutive numbers.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /*
     * 转义字符串值中的引号与反斜杠，用于拼入单引号括起的SQL条件
     */
    private static String sqlValue(String value) {
        // null becomes "". Backslashes are doubled and single quotes are doubled, so O'Neil
        // becomes O''Neil and a\b becomes a\\b, ready for the single-quoted TBNo_ and SupCode_
        // conditions.
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 代理商询价单下载：以 context 为 dataIn 执行 downloadSupXJ()
     */
    @Override
    public DataSet downloadSupXJ(IHandle handle, DataRow context) {
        // The context row is copied into a fresh dataIn head, and a fresh dataOut collects the
        // result.
        this.setSession(handle.getSession());
        this.setDataIn(new DataSet());
        this.dataIn().head().copyValues(context);
        this.setDataOut(new DataSet());
        try {
            this.downloadSupXJ();
            // A WorkingException becomes state 0 with its message. Other exceptions are not caught
            // here.
            return this.dataOut().setOk();
        } catch (WorkingException e) {
            return this.dataOut().setState(0).setMessage(e.getMessage());
        }
    }

    /**
     * 查询询价单：以 head 为 dataIn 执行 search()
     */
    @Override
    public DataSet search(IHandle handle, DataRow head) {
        // No catch is needed because search() declares no checked exceptions and always returns
        // true.
        this.setSession(handle.getSession());
        this.setDataIn(new DataSet());
        this.dataIn().head().copyValues(head);
        this.setDataOut(new DataSet());
        this.search();
        return this.dataOut().setOk();
    }

    /**
     * 修改询价单：以 head 为 dataIn 执行 modifySupXJ()
     */
    @Override
    public DataSet modifySupXJ(IHandle handle, DataSet head) {
        this.setSession(handle.getSession());
        // The caller's DataSet becomes dataIn itself, not a copy, because modifySupXJ reads its
        // head for TBNo_ and SupCode_ and its rows for It_, Remark_ and OriUP_.
        this.setDataIn(head);
        this.setDataOut(new DataSet());
        try {
            this.modifySupXJ();
            return this.dataOut().setOk();
        } catch (WorkingException e) {
            return this.dataOut().setState(0).setMessage(e.getMessage());
        }
    }

    /**
     * 更新询价单状态：以 context 为 dataIn 执行 updateSupXJ_status()
     */
    @Override
    public DataSet updateSupXJ_status(IHandle handle, DataRow context) {
        this.setSession(handle.getSession());
        this.setDataIn(new DataSet());
        this.dataIn().head().copyValues(context);
        this.setDataOut(new DataSet());
        try {
            this.updateSupXJ_status();
            return this.dataOut().setOk();
        } catch (TBNoNotFindException | DataValidateException | WorkingException e) {
            // All three checked exceptions from the status change are reported the same way: state
            // 0 with the exception's message.
            return this.dataOut().setState(0).setMessage(e.getMessage());
        }
    }
}
