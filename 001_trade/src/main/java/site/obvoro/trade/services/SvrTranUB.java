/*
 * Manages sales change documents of type UB, which change the quantity and unit price of lines
 * already on sales documents (TranB1H/TranB1B). append creates the header and appendBody copies
 * chosen source lines into it. save and deleteBody edit the draft, and update_status either voids
 * it or confirms it. Confirming writes the new values back into the source lines and headers,
 * marks the change final, and refreshes the source values held by other unconfirmed change lines.
 * download, search and selectSales only read. A header must exist before lines are added to it,
 * and confirmation needs at least one line.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.stock.entity.Tranb1bEntity;
import site.obvoro.common.stock.entity.Tranb1hEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.entity.Tranb1ChangeBEntity;
import site.obvoro.common.trade.entity.Tranb1ChangeHEntity;
import site.obvoro.mis.other.HistoryLevel;

@Component
public class SvrTranUB implements IService {

    /**
     * Injected by Spring; only updateStatus1 uses it, to round the source header amounts to their
     * currency and to convert them to the default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Fails with TBNoNotFindException when the number is unknown; otherwise returns the header
     * with creator, updater and customer names added, plus one row per change line joined to its
     * source sales line.
     */
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException, IOException {
        String tbNo = headIn.getString("TBNo_");
        EntityOne<Tranb1ChangeHEntity> head = EntityOne.open(handle, Tranb1ChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));

        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(head.dataSet().current());

        Tranb1ChangeHEntity headEntity = head.get();
        // A batch lookup of customers, read through its short-name getter by customer code, so one
        // query serves the header.
        var curInfo = EntityQuery.findBatch(handle, CusInfoEntity.class);
        dataOut.head().setValue("CreateName", UserList.getName(headEntity.getCreate_user_()));
        dataOut.head().setValue("UpdateName", UserList.getName(headEntity.getUpdate_user_()));
        String cusName = curInfo.getOrDefault(CusInfoEntity::getShortName_, headEntity.getCus_code_());
        dataOut.head().setValue("CusName", cusName);
        dataOut.head().setValue("Status_", headEntity.getStatus_());
        dataOut.head().setValue("TB_", headEntity.getTb_());

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select cb.*,b.Desc_,b.Spec_,b.SpareNum_ from %s cb", "t_tranb1_change_b");
        // Inner join on source number, source line and company, so a change line whose source line
        // no longer exists is left out of the result.
        query.add("inner join %s b on b.TBNo_= cb.src_no_ and b.CorpNo_=cb.corp_no_ and cb.src_it_=b.It_", "TranB1B");
        // The document number is escaped by quoteText because it comes from the caller; the
        // company number comes from the session.
        query.add("where cb.corp_no_='%s' and cb.tb_no_='%s'", handle.getCorpNo(), quoteText(tbNo));
        query.openReadonly();
        dataOut.appendDataSet(query);
        // Repositions the cursor on the appended rows before the loop below walks them.
        dataOut.first();
        // 格式化原币金额
        int oriUPPoint = AdminTools.getTBOriUPPoint(handle, TBType.UB);
        while (dataOut.fetch()) {
            // The amount is recomputed from the edited quantity and price rather than read from
            // storage, e.g. num 3 × price 2.5 = 7.5, then rounded to the configured decimals.
            double oriAmount = dataOut.getDouble("num_") * dataOut.getDouble("price_");
            dataOut.setValue("OriAmount_", Utils.roundTo(oriAmount, -1 * oriUPPoint));
        }

        return dataOut.setState(1);
    }

    @Description("新增销售单变更单")
    public DataSet append(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataQueryException {
        // The number comes from the UB numbering sequence; if it already exists as a header, the
        // method stops instead of overwriting that document.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.UB);
        EntityOne<Tranb1ChangeHEntity> ocH = EntityOne.open(handle, Tranb1ChangeHEntity.class, tbNo)
                .isPresentThrow(() -> new DataQueryException("单号已存在！"));
        // The header is known to be absent here, so this inserts it with today's date, type UB,
        // the caller's customer and Final_ false; status is not set, so it keeps the entity's
        // default.
        ocH.orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setTb_no_(tbNo);
            item.setTb_date_(new FastDate());
            item.setTb_(TBType.UB.name());
            item.setCus_code_(headIn.getString("CusCode_"));
            item.setFinal_(false);
        });
        return ocH.dataSet().setState(1);
    }

    @Description("删除销售单变更单单身")
    @DataValidates({
            @DataValidate(value = "it", name = "单序", message = "%s 不允许为空！"),
            @DataValidate(value = "tbNo", name = "单号", message = "%s 不允许为空！")
    })
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws WorkingException {
        // Both keys are checked for presence by the DataValidate annotations before the body runs.
        String tbNo = headIn.getString("tbNo");
        int it = headIn.getInt("it");

        EntityMany<Tranb1ChangeBEntity> entity = EntityMany.open(handle, Tranb1ChangeBEntity.class, tbNo);
        // Removes the line whose It_ equals the given sequence; no match means nothing is deleted.
        entity.deleteIf(item -> item.getIt_() == it);

        entity.updateAll(item -> item.setIt_(item.findRecNo()));

        return entity.dataSet().setOk();
    }

    @Description("保存销售单变更单")
    public DataSet save(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataException {
        DataSet dataOut = new DataSet();

        // 当单据已经生效后，则不能再进行保存
        DataRow head = dataIn.head();
        // Rejected before opening a transaction based on the flag sent by the caller, and again
        // once the stored header is loaded.
        if (head.getBoolean("Final_"))
            throw new DataQueryException("调用错误，不能保存已生效的数据！");

        // Header and line updates share one transaction, so a bad price on any row means none of
        // the edits reach commit.
        try (var tx = new Transaction(handle)) {
            // 修改表头
            String tbNo = head.getString("tb_no_");
            EntityOne<Tranb1ChangeHEntity> entityH = EntityOne.open(handle, Tranb1ChangeHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            // The stored flag is checked as well, because the caller's Final_ may be stale or
            // missing.
            if (entityH.get().getFinal_())
                throw new DataQueryException("调用错误，不能保存已生效的数据！");
            entityH.update(item -> {
                item.setRemark_(head.getString("remark_"));
                item.setTb_date_(head.getFastDate("tb_date_"));
            });

            // 修改单身
            if (!dataIn.eof()) {
                while (dataIn.fetch()) {
                    // Quantity is taken as sent, but a price of zero or less aborts the whole
                    // save.
                    if (dataIn.getDouble("price_") <= 0) {
                        throw new DataValidateException("新单价不允许小于等于0");
                    }
                    // The line is found by document number and sequence it_.
                    EntityOne<Tranb1ChangeBEntity> entityB = EntityOne.open(handle, Tranb1ChangeBEntity.class, tbNo, dataIn.getString("it_"));
                    entityB.update(item -> {
                        item.setNum_(dataIn.getDouble("num_"));
                        item.setPrice_(dataIn.getDouble("price_"));
                        item.setRemark_(dataIn.getString("remark_"));
                    });
                }
            }

            tx.commit();
        }

        return dataOut.setState(1);
    }

    @Description("更新状态")
    public DataSet update_status(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        try (var tx = new Transaction(handle)) {

            TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);

            String tbNo = headIn.getString("TBNo_");
            var entityH = EntityOne.open(handle, Tranb1ChangeHEntity.class, tbNo);
            var entityB = EntityMany.open(handle, Tranb1ChangeBEntity.class, tbNo);
            DataSet dataOut;
            switch (status) {
                case 未生效:
                    // Going back to draft is not allowed; a new change document has to be made
                    // instead.
                    throw new DataValidateException("不可撤消单据，请重新变更！");
                case 已生效: {
                    dataOut = updateStatus1(handle, entityH, entityB, tbNo);
                    break;
                }
                case 已作废:
                    dataOut = updateStatus3(handle, entityH, entityB, tbNo);
                    break;
                // Any other requested status, such as sent for approval, is refused.
                default: {
                    throw new DataValidateException("错误的调用方式，NewStatus = " + status.ordinal());
                }
            }

            // Also commits the sent-for-approval status that updateStatus1 may set when a workflow
            // is pending.
            tx.commit();
            return dataOut.setOk();
        }
    }

    /**
     * Voids a draft; the line set is passed in but not read.
     */
    private DataSet updateStatus3(IHandle handle, EntityOne<Tranb1ChangeHEntity> entityH, EntityMany<Tranb1ChangeBEntity> entityB, String tbNo) throws DataValidateException, WorkingException {
        if (entityH.get().getStatus_() == TBStatusEnum.已作废) {
            throw new WorkingException("不可以重复作废单据！");
        }

        // Confirmed documents cannot be voided directly; they reach here only while Final_ is
        // false.
        if (entityH.get().getFinal_()) {
            throw new WorkingException("您不可以直接作废已生效的单据！");
        }

        entityH.update(item -> item.setStatus_(TBStatusEnum.已作废));

        String tempStr = String.format("%s 作废了草稿状态的变更单 %s", handle.getSession().getUserName(), tbNo);
        // Records who voided which document in the year-level history log.
        HistoryLevel.Year1.append(handle, tempStr);

        return new DataSet().setOk();
    }

    /**
     * Confirms the change, or hands it to a workflow. All checks run before any write, so a
     * refusal leaves the source documents untouched.
     */
    private DataSet updateStatus1(IHandle handle, EntityOne<Tranb1ChangeHEntity> entityH, EntityMany<Tranb1ChangeBEntity> entityB, String tbNo) throws ServiceException, DataException {
        // Confirming needs the cancel right on the wholesale stock-out passport, because it
        // rewrites issued sales documents.
        PassportRecord ps = new PassportRecord(handle, "sell.stock.out.wholesale");
        DataValidateException.stopRun("您没有销售单撤销权限，不允许生效销售单变更单！", !ps.isCancel());

        Tranb1ChangeHEntity headEntity = entityH.get();
        DataValidateException.stopRun("不可以重复确认单据！", headEntity.getStatus_() == TBStatusEnum.已生效);
        DataValidateException.stopRun("已作废的单据不允许确认！", headEntity.getStatus_() == TBStatusEnum.已作废);

        DataValidateException.stopRun("单身记录为空，不允许确认单据！", entityB.isEmpty());

        // Distinct source document numbers; any of them with a non-empty BillNo_ is already on a
        // receivable statement and blocks confirmation, with the numbers listed in the message.
        Set<String> bcNos = entityB.map(Tranb1ChangeBEntity::getSrc_no_).keySet();
        Set<Tranb1hEntity> tranb1hSet = EntityQuery.findMany(handle, Tranb1hEntity.class,
                where -> where.in("TBNo_", bcNos).neq("BillNo_", "").isNull("BillNo_", false));
        // 校验出货单上的新单价是否 <= 0
        for (Tranb1ChangeBEntity entity : entityB) {
            if (entity.getPrice_() <= 0) {
                throw new DataValidateException("新单价不允许小于等于0");
            }
        }
        if (!Utils.isEmpty(tranb1hSet)) {
            throw new DataQueryException("存在已生成应收对账单的销售单：%s",
                    tranb1hSet.stream().map(Tranb1hEntity::getTBNo_).collect(Collectors.joining(",")));
        }

        // 加载单号启用工作流参数
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle,
                        DataRow.of("tb", TBType.UB.name())).getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");

        // When a workflow is enabled and its check does not pass, the header becomes
        // sent-for-approval and work_flow_ true is returned; source documents are not changed in
        // that case.
        if (workFlowEnabled) {
            String flowClass = WorkflowConfig.getFlowClass(handle, TBType.UB);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
            if (!obj.check(new DataRow().loadFromEntity(headEntity))) {
                entityH.update(item -> item.setStatus_(TBStatusEnum.已送签));
                DataSet dataSet = new DataSet();
                dataSet.head().setValue("work_flow_", true);
                return dataSet.setOk();
            }
        }

        // 修改出货单金额及数量
        Map<String, Double[]> changeMap = new HashMap<>();
        // Each change line is applied to its source line, which must exist. The line is marked
        // final even when its quantity and price already match.
        for (Tranb1ChangeBEntity entity : entityB) {
            EntityOne<Tranb1bEntity> tranb1b = EntityOne.open(handle, Tranb1bEntity.class, entity.getSrc_no_(), String.valueOf(entity.getSrc_it_()))
                    .isEmptyThrow(() -> new DataQueryException("找不到单据：%s-%s", entity.getSrc_no_(), entity.getSrc_it_()));
            // 更新前旧金额与件数
            Tranb1bEntity tranb1bEntity = tranb1b.get();
            Double oldAmount = tranb1bEntity.getOriAmount_();
            Double oldBoxAmount = tranb1bEntity.getBoxOriAmount_();
            Double oldNum = tranb1bEntity.getNum_();
            // Only lines whose quantity or unit price actually differ are rewritten and counted in
            // the totals.
            if (!oldNum.equals(entity.getNum_()) || !tranb1bEntity.getOriUP_().equals(entity.getPrice_())) {
                // 修改后数量
                tranb1bEntity.setNum_(entity.getNum_());
                // A non-zero spare quantity is replaced by the whole new quantity, e.g. num 10,
                // spare 2, new num 8 gives spare 8 and an original amount of (8 − 8) × price = 0.
                if (tranb1bEntity.getSpareNum_() != 0) {
                    tranb1bEntity.setSpareNum_(entity.getNum_());
                }
                // 修改后单价
                tranb1bEntity.setOriUP_(entity.getPrice_());
                // 修改后原币金额
                double oriAmount = (tranb1bEntity.getNum_() - tranb1bEntity.getSpareNum_()) * entity.getPrice_();
                tranb1bEntity.setOriAmount_(oriAmount);
                // The discount is recomputed as new price over list price only when both are
                // non-zero, avoiding division by zero.
                if (tranb1bEntity.getGoodUP_() != 0 && tranb1bEntity.getOriUP_() != 0) {
                    tranb1bEntity.setDiscount_(entity.getPrice_() / tranb1bEntity.getGoodUP_());
                }
                // Box figures follow the new quantity, e.g. num 12, Rate1_ 6, price 2 gives Num1_
                // 2, BoxOriUP_ 12, BoxOriAmount_ 24. With Rate1_ 0, Num1_ keeps its old value and
                // BoxOriUP_ becomes 0.
                if (tranb1bEntity.getRate1_() != 0) {
                    tranb1bEntity.setNum1_(tranb1bEntity.getNum_() / tranb1bEntity.getRate1_());
                }
                tranb1bEntity.setBoxOriUP_(tranb1bEntity.getRate1_() * tranb1bEntity.getOriUP_());
                tranb1bEntity.setBoxOriAmount_(tranb1bEntity.getNum1_() * tranb1bEntity.getBoxOriUP_());

                tranb1b.post(tranb1bEntity);

                // 更新后金额与件数 减去 更新前金额与件数 = 变化数
                double changeAmount = tranb1bEntity.getOriAmount_() - oldAmount;
                double changeNum = tranb1bEntity.getNum_() - oldNum;
                double changeBoxAmount = tranb1bEntity.getBoxOriAmount_() - oldBoxAmount;
                if (changeMap.containsKey(entity.getSrc_no_())) {
                    changeAmount += changeMap.get(entity.getSrc_no_())[0];
                    changeNum += changeMap.get(entity.getSrc_no_())[1];
                    changeBoxAmount += changeMap.get(entity.getSrc_no_())[2];
                }
                changeMap.put(entity.getSrc_no_(), new Double[]{changeAmount, changeNum, changeBoxAmount});
            }

            // 修改单身状态
            entity.setFinal_(true);
            entityB.post(entity);
        }

        // 修改出货单头
        for (String key : changeMap.keySet()) {
            EntityOne<Tranb1hEntity> tranb1h = EntityOne.open(handle, Tranb1hEntity.class, key)
                    .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", key));
            // 修改前金额与数量加上变化数
            Tranb1hEntity tranb1hEntity = tranb1h.get();
            // Each delta is added to the stored header total rather than summing all lines again.
            double tAmount = tranb1hEntity.getAmount_() + changeMap.get(key)[0];
            double toriNum = tranb1hEntity.getSumNum_() + changeMap.get(key)[1];
            double boxAmount = tranb1hEntity.getBoxAmount_() + changeMap.get(key)[2];

            // Amount_ is rounded in the document's own currency; TOriAmount_ is Amount_ times
            // ExRate_, rounded in the default currency, e.g. 120 × 7 = 840.
            tranb1hEntity.setAmount_(currencyRate.formatAmount(handle, tranb1hEntity.getCurrency_(), tAmount));
            tranb1hEntity.setTOriAmount_(currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), tAmount
                    * tranb1hEntity.getExRate_()));
            tranb1hEntity.setSumNum_(toriNum);
            tranb1hEntity.setBoxAmount_(currencyRate.formatAmount(handle, tranb1hEntity.getCurrency_(), boxAmount));
            tranb1h.post(tranb1hEntity);
        }

        // 同步其它未生效变更单的原数量与原单价
        entityB.forEach(entity -> {
            EntityMany<Tranb1ChangeBEntity> otherOrdb = EntityMany.open(handle, Tranb1ChangeBEntity.class,
                    where -> where.eq("src_no_", entity.getSrc_no_())
                            .eq("src_it_", entity.getSrc_it_())
                            .eq("final_", 0));
            otherOrdb.updateAll(other -> {
                other.setSrc_num_(entity.getNum_());
                other.setSrc_price_(entity.getPrice_());
            });
        });

        // Status and Final_ are set last, after every source write, within the caller's
        // transaction.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已生效);
            item.setFinal_(true);
        });

        String tempStr = String.format("%s 确认了草稿状态的变更单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        return new DataSet().setOk();
    }

    @Description(value = "根据条件查询销售单变更单")
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException, IOException {
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.corp_no_", handle.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            // TBDate_To is read whenever TBDate_From is present, so callers send both.
            f.byBetween("h.tb_date_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("status_")) {
            int status = headIn.getInt("status_");
            // status_ −2 or below means every status except voided; −1 and above matches that
            // exact ordinal.
            if (status > -2) {
                f.byField("h.status_", status);
            } else {
                f.byParam(String.format("h.status_<>%s", TBStatusEnum.已作废.ordinal()));
            }
        }
        if (headIn.hasValue("tb_no_")) {
            f.byField("h.tb_no_", headIn.getString("tb_no_"));
        }
        if (headIn.hasValue("cus_code_")) {
            f.byField("h.cus_code_", headIn.getString("cus_code_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched against both the remark and the document number.
            f.byLink(new String[]{"h.remark_", "h.tb_no_"}, headIn.getString("SearchText_"));
        }

        f.add("select h.* from %s h", "t_tranb1_change_h");
        if (headIn.hasValue("src_no_")) {
            // Limits results to change documents that have a line taken from the given sales
            // document number, which is escaped by quoteText.
            f.byParam(String.format("h.tb_no_ in (select ob.tb_no_ from %s ob inner join %s b on ob.src_no_=b.TBNo_ and ob.corp_no_=b.CorpNo_ " +
                            "where b.TBNo_='%s' and ob.corp_no_='%s')", "t_tranb1_change_b", "TranB1B",
                    quoteText(headIn.getString("src_no_")), handle.getCorpNo()));
        }
        DataSet query = f.openReadonly();
        var curInfo = EntityQuery.findBatch(handle, CusInfoEntity.class);
        while (query.fetch()) {
            query.setValue("Name_", curInfo.getOrDefault(CusInfoEntity::getShortName_, query.getString("cus_code_")));
            query.setValue("User_", UserList.getName(query.getString("create_user_")));
            TBStatusEnum status = query.getEnum("status_", TBStatusEnum.class);
            String tbNo = query.getString("tb_no_");
            // For documents awaiting approval, the audit record is fetched and its <br> breaks are
            // replaced with &nbsp; so it shows on one line.
            if (status == TBStatusEnum.已送签) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle,
                        DataRow.of("TBNo_", tbNo, "data", "")).getHeadOutElseThrow().getString("result");
                query.setValue("check_record", result.replace("<br>", "&nbsp;"));
            }
        }

        return query.setState(1);
    }

    @Description(value = "查找客户的销售单")
    public DataSet selectSales(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBNo_,b.PartCode_,b.Desc_,b.Spec_,b.It_,b.Num_,b.OriUP_,b.Remark_,h.TBDate_");
        query.add("from %s h", "TranB1H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        query.add("where h.CorpNo_='%s' and h.CusCode_='%s' and h.TB_='%s'",
                handle.getCorpNo(), quoteText(headIn.getString("CusCode_")), TBType.BC.name());
        if (headIn.hasValue("TBNo_")) {
            query.add("and h.TBNo_='%s'", quoteText(headIn.getString("TBNo_")));
        }
        if (headIn.hasValue("TBDate_From")) {
            query.add("and h.TBDate_ between '%s' and '%s'", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("Desc_")) {
            // The doubled %% in the format produce SQL wildcards around the escaped text, so Desc_
            // and Spec_ match as substrings.
            query.add("and b.Desc_ like '%%%s%%'", quoteText(headIn.getString("Desc_")));
        }
        if (headIn.hasValue("Spec_")) {
            query.add("and b.Spec_ like '%%%s%%'", quoteText(headIn.getString("Spec_")));
        }
        // Only effective, final documents without a receivable statement number qualify, matching
        // the block in updateStatus1.
        query.add("and h.Status_=1 and h.Final_=1 and (h.BillNo_='' or h.BillNo_ is null)");
        query.add("order by h.TBDate_ desc");
        query.openReadonly();

        return query.setState(1);
    }

    @Description("新增销售单变更单单身")
    public boolean appendBody(IHandle handle, DataSet headIn) throws DataException {
        String tbNo = headIn.getString("tbNo");

        EntityMany<Tranb1ChangeBEntity> ordMany = EntityMany.open(handle, Tranb1ChangeBEntity.class, tbNo);
        // Existing lines are keyed by "source number;source line", e.g. "X;3", to find one that
        // already covers the same source line.
        Map<String, Tranb1ChangeBEntity> ordMap = ordMany.map(item -> item.getSrc_no_() + ";" + item.getSrc_it_());
        var tranb1bList = EntityQuery.findBatch(handle, Tranb1bEntity.class);
        while (headIn.fetch()) {
            String srcNo = headIn.getString("src_no_");
            int it = headIn.getInt("src_it_");

            var entityb = tranb1bList
                    .get(srcNo, String.valueOf(it))
                    .orElseThrow(() -> new DataQueryException("找不到单据：%s-%s", srcNo, it));

            if (ordMap.containsKey(srcNo + ";" + it)) {
                var entity = ordMap.get(srcNo + ";" + it);
                // An already covered source line is not duplicated; the source quantity is added
                // to it instead, e.g. existing 5 plus source 5 gives 10.
                entity.setNum_(entity.getNum_() + entityb.getNum_());
                ordMany.post(entity);
                continue;
            }

            ordMany.insert(entity -> {
                entity.setCorp_no_(handle.getCorpNo());
                entity.setTb_no_(tbNo);
                // New sequences follow the current line count, e.g. after three lines the next is
                // 4. Quantity and price start at the source values and are also stored as the
                // source values that other confirmations may refresh.
                entity.setIt_(ordMany.size() + 1);
                entity.setPart_code_(entityb.getPartCode_());
                entity.setSrc_no_(srcNo);
                entity.setSrc_it_(it);
                entity.setNum_(entityb.getNum_());
                entity.setPrice_(entityb.getOriUP_());
                entity.setSrc_num_(entityb.getNum_());
                entity.setSrc_price_(entityb.getOriUP_());
            });
        }

        return true;
    }

    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean updateFlowHB(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");

        WorkflowConfig.updateFlowH_B(handle, tbNo);

        var one = EntityOne.open(handle, Tranb1ChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
        var entity = one.get();
        if (entity.getStatus_() == TBStatusEnum.已生效) {
            throw new DataQueryException("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo);
        } else {
            one.update(item -> item.setStatus_(TBStatusEnum.未生效));

            return true;
        }
    }


    /**
     * Escapes text for single-quoted SQL literals by doubling backslashes and single quotes, e.g.
     * x'y becomes x''y; null becomes an empty string.
     */
    private static String quoteText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Standalone entry point that none of the service methods call.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTranUB.class);
    }

}
