/*
 * Keeps the cashier shift handover records in CashDutyH, from listing and opening a shift through
 * closing it with totals and confirming it. A record moves through three states: append inserts it
 * open (Lock_ false, Status_ 0, Final_ false), modify closes it (Lock_ true) after summing the
 * duty user's confirmed TranB2H sales, and update_status1, run by a different user, sets Status_ 1
 * and Final_ true. Each shift's window runs from AppDate_ to UpdateDate_, and a new shift starts
 * at the UpdateDate_ of the latest closed record, so windows join end to start. append refuses to
 * start a shift while drafts or unconfirmed handovers exist.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.text.ParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;

/**
 *
 * 功能：实现收银员的交接班功能
 *
 */
@Component
@Scope("prototype")
public class TAppCashDuty extends CustomService {

    /**
     * 查询交接班记录
     * 
     * @return
     */
    public boolean search() {
        // Every filter is added on top of the corporation filter, so results never cross
        // corporations.
        DataRow headIn = this.dataIn().head();
        // 拼装查询句柄
        BuildQuery bq = new BuildQuery(this);
        bq.byField("CorpNo_", this.getCorpNo());

        // Counts the filters given; zero filters triggers the 100-row cap below.
        int total = 0;// 定义条件累计数量

        // 单据号
        if (headIn.hasValue("TBNo_")) {
            bq.byField("TBNo_", headIn.getString("TBNo_"));
            total++;
        }
        // 确认人员
        if (headIn.hasValue("UpdateUser_")) {
            bq.byField("UpdateUser_", headIn.getString("UpdateUser_"));
            total++;
        }
        // 值班人员
        if (headIn.hasValue("AppUser_")) {
            bq.byField("AppUser_", headIn.getString("AppUser_"));
            total++;
        }
        // 单据日期
        if (headIn.hasValue("TBDate_From")) {
            // TBDate_From alone decides whether a date filter applies, and TBDate_To is read with
            // it whether or not it was sent.
            bq.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            total++;
        }
        // 最大记录数
        if (headIn.hasValue("MaxRecord_")) {
            bq.setMaximum(headIn.getInt("MaxRecord_"));
            total++;
        }
        // 审核状态
        if (headIn.hasValue("Status_")) {
            // Status_ is not counted in total, so a query filtered only by status still gets the
            // 100-row cap and the warning message.
            if (headIn.getInt("Status_") != -2) { // -2表示同时查询状态0和1
                bq.byField("Status_", headIn.getInt("Status_"));
            } else {
                bq.byRange("Status_", 0, 1);
            }
        }

        // 如果没有输入任何条件，则只显示前100条
        if (total == 0) {
            // MaxRecord_ counts as a condition, so sending only MaxRecord_ replaces this cap with
            // the caller's own limit.
            bq.setMaximum(100);
            this.dataOut().head().setValue("message", "您没有输入任何查询条件，为保障系统性能，只显示前100笔");
        }

        // The condition text built by byField and the other calls is combined with this select by
        // BuildQuery when it opens.
        bq.add("select TBNo_,TBDate_,InitAmount_,OriAmount_,CashAmount_,");
        bq.add("OtherAmount_,FreeAmount_,PreAmount_,EndAmount_,Remark_,Status_,");
        bq.add("Final_,Lock_,UpdateUser_,UpdateDate_,AppUser_,AppDate_");
        bq.add("from %s ", "CashDutyH");
        bq.open();

        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(bq.dataSet());

        // 更新用户名称
        dataOut.first();
        // AppName_ and UpdateName_ are not stored columns; each row gets them from UserList
        // through its user codes.
        while (dataOut.fetch()) {
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName_", UserList.getName(appUser));

            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName_", UserList.getName(updateUser));
        }
        return true;
    }

    /**
     * 接班登记
     * 
     * @return
     * @throws ParseException
     */
    public boolean append() throws DataValidateException, ParseException {
        // Closing the transaction without reaching commit, as happens when a stopRun check throws,
        // leaves nothing written.
        try (Transaction tx = new Transaction(this)) {

            DataRow headIn = this.dataIn().head();

            // 系统若存在未确认的草稿单据，不允许新增接交班记录
            DataValidateException.stopRun("存在未确认的草稿单据，不允许增加新的交接记录！", this.existsDrafts());

            // 当前用户如存在未结束的交接单，不允许新建接交班记录
            DataValidateException.stopRun(
                    String.format("当前用户 %s 还存在未完成交接单，不允许增加新的交接记录！", this.getSession().getUserName()),
                    this.existsDuty());

            // 系统存在未生效的交接单，不允许当班人员新建交接单
            DataValidateException.stopRun("系统存在未生效确认的交接单，不允许接班人员建立新的交接单，请您先确认再进行作业！",
                    this.existsWaiting());

            // 获取当前单据起始日期, 取上一已结账记录的更新日期
            MysqlQuery ds = new MysqlQuery(this);
            // Only the newest closed record (Lock_ true, latest UpdateDate_) of any user is needed
            // to find where this shift starts.
            ds.setMaximum(1);
            ds.add("select * from %s", "CashDutyH");
            ds.add("where CorpNo_='%s'", this.getCorpNo());
            ds.add("and Lock_=%s", true);
            ds.add("order by UpdateDate_ desc");
            ds.open();

            // 获取初始化年月值
            String initMonth = AccInitYearMonth.getYearMonth(this);
            // Falls back to the accounting start year-month when the corporation has no closed
            // handover yet.
            String updateDate = new Datetime(initMonth).toString();

            if (!ds.eof()) {
                updateDate = ds.getString("UpdateDate_");
            }

            // Reopens the same query so the new row is appended to a dataset bound to CashDutyH,
            // and post then writes it.
            ds.open();
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.CT);

            // 将数据写入接交班表
            ds.append();

            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("TB_", TBType.CT.name());
            ds.setValue("TBNo_", tbNo);
            // The handover date is today, while AppDate_ below holds the start of the sales
            // window.
            ds.setValue("TBDate_", new FastDate());
            ds.setValue("InitAmount_", headIn.getDouble("InitAmount_"));
            ds.setValue("OriAmount_", 0.0);// 营业款
            ds.setValue("CashAmount_", 0.0);// 现金合计
            ds.setValue("OtherAmount_", 0.0);// 银联合计
            ds.setValue("FreeAmount_", 0.0);// 赠送合计
            ds.setValue("PreAmount_", 0.0);// 预约合计
            ds.setValue("EndAmount_", 0.0);// 上缴款项
            ds.setValue("Remark_", headIn.getString("Remark_"));
            // Status_ 0 with Final_ false and Lock_ false marks an open shift, which existsDuty
            // then sees for this user.
            ds.setValue("Status_", 0);// 未生效
            ds.setValue("Final_", false);// 未审核
            ds.setValue("Lock_", false);// 未结账
            ds.setValue("AppUser_", this.getUserCode());
            // For example, if the last closed record ended at 14:00, this shift's sales window
            // begins at 14:00.
            ds.setValue("AppDate_", updateDate);// 起始日期
            ds.setValue("UpdateUser_", "");
            // Only a placeholder; modify overwrites it with the closing time before totals are
            // computed.
            ds.setValue("UpdateDate_", new Datetime()); // 结束日期
            ds.post();

            this.dataOut().head().setValue("TBNo_", tbNo);
            tx.commit();
        }
        return true;
    }

    /**
     * 下载交接班资料
     * 
     * @return
     * @throws DataValidateException
     */
    public boolean download() throws DataValidateException {
        // openDetail rejects an empty TBNo_ before any query runs.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery ds = this.openDetail(tbNo);
        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(ds);

        // 更新用户名称
        {
            // Only the dataset's current row gets user names here, unlike search, which loops over
            // all rows.
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName_", UserList.getName(appUser));

            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName_", UserList.getName(updateUser));
        }

        return true;
    }

    /**
     * 保存选中交接班信息
     * 
     * @return
     * @throws DataValidateException 操作失败异常
     * @throws WorkingException
     */
    public boolean modify() throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            // Only the duty user may close a shift, and only while it is not yet confirmed.
            DataRow headIn = this.dataIn().head();
            String tbNo = headIn.getString("TBNo_");
            DataValidateException.stopRun("调用错误，交接单号不允许为空！", "".equals(tbNo));

            // 如存在未确认勾选的单据，给予提醒, 不能进行结账
            DataValidateException.stopRun("存在未确认的草稿单据，不允许结账！", this.existsDrafts());

            MysqlQuery ds = openDetail(tbNo);

            // 调用错误，不能保存已生效的单据
            DataValidateException.stopRun("调用错误，不能保存已生效的单据!", ds.getBoolean("Final_"));

            // 非当前操作人不能执行结账
            if (!this.getUserCode().equals(ds.getString("AppUser_")))
                throw new WorkingException("非当前值班人员不能执行结账功能！");

            ds.edit();
            // Must be set before getAccountUser runs, because that method reads UpdateDate_ as the
            // end of the sales window.
            ds.setValue("UpdateDate_", new Datetime()); // 结束日期

            // 获取当前用户的金额数据
            DataSet dataSet = this.getAccountUser(ds);

            // 营业款
            ds.setValue("OriAmount_", dataSet.getDouble("OriAmount_"));
            // 现金合计
            ds.setValue("CashAmount_", dataSet.getDouble("CashAmount_"));
            // 银联合计
            ds.setValue("OtherAmount_", dataSet.getDouble("OtherAmount_"));
            // 赠送合计
            ds.setValue("FreeAmount_", dataSet.getDouble("FreeAmount_"));
            // 预约合计
            ds.setValue("PreAmount_", dataSet.getDouble("PreAmount_"));
            // 上缴款项
            double endAmount = ds.getDouble("InitAmount_") + ds.getDouble("CashAmount_")
                    + ds.getDouble("OtherAmount_");
            // The amount handed over is float plus cash plus card totals; free and reservation
            // amounts are left out. Example: 500 + 1200 + 300 = 2000.
            ds.setValue("EndAmount_", endAmount);

            // Remark_ is replaced by the input value, so an empty input clears any earlier remark.
            ds.setValue("Remark_", headIn.getString("Remark_"));

            // 保存单据状态
            ds.setValue("Status_", 0); // 未生效
            ds.setValue("Final_", false); // 未确认
            // Lock_ true makes this record the start point for the next append, and existsWaiting
            // reports it to other users until it is confirmed.
            ds.setValue("Lock_", true); // 已结账

            ds.post();

            tx.commit();
        }
        return true;
    }

    /**
     * 更新当前值班人员状态为已生效
     * 
     * @return
     * @throws DataValidateException
     * @throws WorkingException
     */
    public boolean update_status1() throws DataValidateException, WorkingException {
        // Confirmation is the second step of the handover and must be done by someone other than
        // the duty user.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String tbNo = headIn.getString("TBNo_");

            MysqlQuery ds = openDetail(tbNo);

            // 值班人员不允许自行生效交接单
            DataValidateException.stopRun("值班人员不允许自行生效交接单!", this.getUserCode().equals(ds.getString("AppUser_")));

            // 已生效的交接单不允许重复确认
            DataValidateException.stopRun("当前交接单已经生效，不允许重复确认！", ds.getBoolean("Final_"));

            // A shift that modify has not closed yet cannot be confirmed.
            boolean lock = ds.getBoolean("Lock_");
            if (!lock)
                throw new WorkingException(String.format("单号 %s 的值班人员还未进行结账，无法生效！", tbNo));

            ds.edit();
            // Status_ 1 with Final_ true takes the record out of existsDuty and existsWaiting,
            // which unblocks append.
            ds.setValue("Status_", 1); // 已生效
            ds.setValue("Final_", true); // 已审核
            ds.setValue("UpdateUser_", this.getUserCode());
            // UpdateDate_ is moved to confirmation time, so the next shift's start from append
            // follows the confirmation moment.
            ds.setValue("UpdateDate_", new Datetime()); // 结束日期
            ds.post();

            tx.commit();
        }
        return true;
    }

    /**
     * 获取系统未确认的现款现结草稿单
     * 
     * @return
     */
    public boolean getDrafts() {
        // Uses the same conditions as existsDrafts but returns the rows, letting a client show
        // what blocks append and modify.
        BuildQuery bq = new BuildQuery(this);
        bq.add("select TB_,TBNo_,TOriAmount_ from %s", "TranB2H");
        bq.byField("CorpNo_", this.getCorpNo());
        bq.byField("Status_", 0);
        bq.byField("Final_", false);
        // Restricts to the TB_ range from BE to AI, the cash sale and reversal types that
        // getAccountUser sums.
        bq.byRange("TB_", TBType.BE.name(), TBType.AI.name());
        bq.open();

        this.dataOut().appendDataSet(bq.dataSet());
        return true;
    }

    private MysqlQuery openDetail(String tbNo) throws DataValidateException {
        // An empty number is rejected here, while a null one is passed through as null.
        DataValidateException.stopRun("调用错误，交接单号不允许为空！", "".equals(tbNo));

        // 转义单号中的反斜杠与单引号，避免拼接SQL时被注入
        String safeTbNo = tbNo == null ? null : tbNo.replace("\\", "\\\\").replace("'", "''");
        // The returned query sits on the matched row, or is empty if no record matches, and
        // callers edit and post through it.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "CashDutyH",
                this.getCorpNo(), safeTbNo);
        ds.open();
        return ds;
    }

    /**
     * 针对指定当前用户计算其结账金额
     * 
     * @param dataSet 当前交接单信息
     * @return
     */
    private DataSet getAccountUser(MysqlQuery dataSet) {
        // Sums the duty user's confirmed sales in the shift window into one row whose fields match
        // those modify copies.
        DataSet head = null;

        // 查询交易主档中，本次已确认单据的营业款、现金、银行及快捷支付金额
        BuildQuery headQuery = new BuildQuery(this);
        headQuery.byField("CorpNo_", this.getCorpNo());
        headQuery.byField("Final_", true);
        headQuery.byField("UpdateUser_", dataSet.getString("AppUser_"));
        // The window runs from the shift's AppDate_ to the UpdateDate_ that modify has just set,
        // so only sales confirmed during the shift count.
        headQuery.byBetween("UpdateDate_", dataSet.getString("AppDate_"), dataSet.getString("UpdateDate_"));
        headQuery.add("select TB_,TOriAmount_,CashAmount_,BankAmount_,FastAmount_");
        headQuery.add("from %s", "TranB2H");
        headQuery.open();
        DataSet headData = headQuery.dataSet();

        double toriAmount = 0;
        double tcashAmount = 0;
        double tbankAmount = 0;
        double tfastAmount = 0;
        // BE rows add and AI reversal rows subtract; other types are read but ignored. Example: a
        // BE sale with cash 100 and an AI reversal with cash 30 give CashAmount_ 70.
        headData.first();
        while (headData.fetch()) {
            // 获取现款现结金额
            if (TBType.BE.name().equals(headData.getString("TB_"))) {
                toriAmount += headData.getDouble("TOriAmount_");
                tcashAmount += headData.getDouble("CashAmount_");
                tbankAmount += headData.getDouble("BankAmount_");
                tfastAmount += headData.getDouble("FastAmount_");
            }
            // 获取现款红冲金额
            if (TBType.AI.name().equals(headData.getString("TB_"))) {
                toriAmount += headData.getDouble("TOriAmount_") * -1;
                tcashAmount += headData.getDouble("CashAmount_") * -1;
                tbankAmount += headData.getDouble("BankAmount_") * -1;
                tfastAmount += headData.getDouble("FastAmount_") * -1;
            }
        }

        // 查询交易主档中受企业编号，生效标记，经办用户UpdateUser_、经办时间begin-end
        // 合计其中以下各项金额：用餐预约单金额PreAmount、赠点以应收金额记账FreeAmount
        BuildQuery detailQuery = new BuildQuery(this);
        // Filters on the header alias h because both joined tables have CorpNo_ and TBNo_.
        detailQuery.byField("h.CorpNo_", this.getCorpNo());
        detailQuery.byField("h.Final_", true);
        detailQuery.byField("h.UpdateUser_", dataSet.getString("AppUser_"));
        detailQuery.byBetween("h.UpdateDate_", dataSet.getString("AppDate_"), dataSet.getString("UpdateDate_"));
        detailQuery.add("select h.TB_,h.TBNo_,b.PartCode_,b.Num_,b.OriUP_,b.OriAmount_,b.SpareNum_");
        detailQuery.add("from %s b", "TranB2B");
        detailQuery.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB2H");
        detailQuery.byRange("TB_", TBType.BE.name(), TBType.AI.name());
        detailQuery.open();
        DataSet detailData = detailQuery.dataSet();

        // Reservation and free totals come from detail lines, not from header amounts.
        double tpreAmount = 0;
        double tfreeAmount = 0;
        detailData.first();
        while (detailData.fetch()) {
            // 获取用餐预约应收账款
            if ("{03}".equals(detailData.getString("PartCode_"))) {
                // Signs here are the reverse of the header totals: a BE line with part code "{03}"
                // and OriAmount_ 80 gives PreAmount_ -80.
                if (TBType.BE.name().equals(detailData.getString("TB_"))) {
                    tpreAmount += detailData.getDouble("OriAmount_") * -1;
                }
                if (TBType.AI.name().equals(detailData.getString("TB_"))) {
                    tpreAmount += detailData.getDouble("OriAmount_");
                }
            }
            // 获取赠点应收账款
            if (detailData.getDouble("SpareNum_") > 0) {
                if (TBType.BE.name().equals(detailData.getString("TB_"))) {
                    // Lines with SpareNum_ above zero count at unit price times quantity. Example:
                    // OriUP_ 5 and Num_ 3 add 15, and an AI line subtracts the same.
                    tfreeAmount += detailData.getDouble("OriUP_") * detailData.getDouble("Num_");
                }
                if (TBType.AI.name().equals(detailData.getString("TB_"))) {
                    tfreeAmount += detailData.getDouble("OriUP_") * detailData.getDouble("Num_") * -1;
                }
            }
        }

        // A new single-row DataSet; callers read it without calling first, since it sits on that
        // one row.
        head = new DataSet();
        head.append();

        // 营业款
        head.setValue("OriAmount_", toriAmount);
        // 现金合计
        head.setValue("CashAmount_", tcashAmount);
        // 银联合计
        head.setValue("OtherAmount_", tbankAmount + tfastAmount);
        // 预约合计
        head.setValue("PreAmount_", tpreAmount);
        // 赠送合计
        head.setValue("FreeAmount_", tfreeAmount);
        return head;
    }

    /**
     * 判断系统是否存在草稿单据
     * 
     * @return true, 存在草稿单据; false, 不存在
     */
    private boolean existsDrafts() {
        // Counts, across all users of the corporation, sales of type BE to AI that are still
        // unconfirmed (Status_ 0, Final_ false).
        BuildQuery bq = new BuildQuery(this);
        bq.add("select count(*) as Num_ from %s", "TranB2H");
        bq.byField("CorpNo_", this.getCorpNo());
        bq.byField("Status_", 0);
        bq.byField("Final_", false);
        bq.byRange("TB_", TBType.BE.name(), TBType.AI.name());
        bq.open();
        // The count query always returns one row, so Num_ is 0 when nothing matches.
        return bq.dataSet().getInt("Num_") > 0;
    }

    /**
     * 判断当前用户是否存在未完成的交接班单据
     * 
     * @return true, 存在未完成的交接单; false, 不存在
     */
    private boolean existsDuty() {
        // No Lock_ filter, so this user's closed but unconfirmed record also blocks a new shift,
        // not only an open one.
        BuildQuery bq = new BuildQuery(this);
        bq.add("select count(*) as Num_ from %s", "CashDutyH");
        bq.byField("CorpNo_", this.getCorpNo());
        bq.byField("Status_", 0);
        bq.byField("Final_", false);
        bq.byField("AppUser_", this.getUserCode());
        bq.open();
        return bq.dataSet().getInt("Num_") > 0;
    }

    /**
     * 判断系统是否存在未生效的交接班
     * 
     * @return true, 存在其他人员已结账未生效的交接单; false, 不存在
     */
    private boolean existsWaiting() {
        BuildQuery bq = new BuildQuery(this);
        bq.add("select count(*) as Num_ from %s", "CashDutyH");
        bq.byField("CorpNo_", this.getCorpNo());
        // Closed and unconfirmed handovers of other users are counted; the user's own ones are
        // already covered by existsDuty.
        bq.byField("Lock_", true);
        bq.byField("Status_", 0);
        bq.byField("Final_", false);
        bq.byParam(String.format("AppUser_<>'%s'", this.getUserCode()));
        bq.open();
        return bq.dataSet().getInt("Num_") > 0;
    }
}
