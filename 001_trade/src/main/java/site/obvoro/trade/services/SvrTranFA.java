/*
 * Runs the life cycle of a TBType.FA document, whose header is a TranFAHEntity and whose numbered
 * lines are TranFABEntity rows keyed by tb_no_ and it_. appendHead creates a draft with status 0
 * and modify rewrites the header and lines. updateStatus moves the document between draft (0),
 * effective (1) and void (-1). It can also park the document at 2 when a workflow check does not
 * pass. Once the document is effective, downstream documents link to its lines through obj_no_ and
 * obj_it_: batchUpdateObj sets the links, updateReceiveNum spreads received quantities over the
 * linked lines, and clearObj and changeObjNo change or drop the links. Each state change checks
 * the current status first, and the multi-step changes run inside one Transaction that only
 * commits at the end.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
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
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import java.util.LinkedHashMap;
import java.util.Set;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.TranFABEntity;
import site.obvoro.common.core.entity.TranFAHEntity;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Registered as a Spring component, so the service framework can look up its public methods as
 * service entry points.
 */
@Component
@LastModified(main = "张三", name = "张三", date = "2024-03-28")
public class SvrTranFA implements IService {

    /**
     * Both date bounds are required; the search widens them to cover the whole of the start day
     * and the whole of the end day.
     */
    @DataValidates(value = {
            @DataValidate(value = "start_date_", name = "起始时间"),
            @DataValidate(value = "end_date_", name = "截止时间")
    })
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {

        // Each filter below is added only when its key has a value in headIn, so an empty request
        // returns every header in the date range.
        Set<TranFAHEntity> headSet = EntityQuery.findMany(handle, TranFAHEntity.class, where -> {
            where.between("tb_date_", headIn.getDatetime("start_date_").toDayStart(), headIn.getDatetime("end_date_").toDayEnd());
            if (headIn.hasValue("tb_no_")) {
                where.like("tb_no_", headIn.getString("tb_no_"), SqlWhere.LinkOptionEnum.All);
            }
            if (headIn.hasValue("status_")) {
                int status = headIn.getInt("status_");
                // The status value -2 acts as a wildcard meaning any status above -1. It returns
                // drafts, effective documents and workflow-pending documents, and leaves out
                // voided ones.
                if (status == -2) {
                    where.gt("status_", -1);
                } else {
                    where.eq("status_", status);
                }
            }
            if (headIn.hasValue("dept_code_")) {
                where.eq("dept_code_", headIn.getString("dept_code_"));
            }
            if (headIn.hasValue("manage_no_")) {
                where.like("manage_no_", headIn.getString("manage_no_"), SqlWhere.LinkOptionEnum.All);
            }
            if (headIn.hasValue("create_user_")) {
                where.eq("create_user_", headIn.getString("create_user_"));
            }
        });

        // Departments are loaded as one batch cache, so resolving the name for each row below
        // needs no query per row.
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);

        DataSet dataSet = new DataSet();
        for (TranFAHEntity item : headSet) {
            dataSet.createDataRow().loadFromEntity(item);
            dataSet.setValue("dept_name_", deptList.getOrDefault(DeptEntity::getName_, item.getDept_code_()));
            dataSet.setValue("sales_name_", UserList.getName(item.getSales_code_()));
            // Only documents at status 2 (waiting on workflow) are given a check_record. It comes
            // from a local call to the audit-record service, and that call throws if the service
            // returns no head.
            if (item.getStatus_() == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle, DataRow.of("TBNo_", item.getTb_no_(), "data", "")).getHeadOutElseThrow().getString("result");
                // The audit text has its HTML line breaks replaced by non-breaking spaces, which
                // keeps the record on one line in the result.
                dataSet.setValue("check_record", result.replace("<br>", "&nbsp;"));
            }
        }
        return dataSet.setOk();
    }

    @DataValidate(value = "dept_code_", name = "部门代码")
    public DataSet appendHead(IHandle handle, DataRow headIn) throws DataException {
        // 权限判断
        if (!SecurityPolice.check(handle, "purchase.tran.fa", "insert")) {
            // The caller needs the insert right on the purchase.tran.fa permission key; without it
            // nothing is numbered or written.
            throw new DataValidateException(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(),
                    "appendHead"));
        }
        // 取系统参数预设的仓库：手工输入，手工时需要键入仓库
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.FA);
        // The warehouse-control setting decides whether a warehouse code must come from the
        // caller.
        TWHControl whs = TWHControl.getWHControl(handle);

        // 校验请采购单号是否重复
        EntityOne<TranFAHEntity> head = EntityOne.open(handle, TranFAHEntity.class, tbNo)
                .isPresentThrow(() -> new DataQueryException("请购单号 %s 已存在", tbNo));

        // Every new header starts as a draft at status 0 with zero quantity and amount totals. Its
        // owner is the current user, and it is not final.
        TranFAHEntity headEntity = new TranFAHEntity();
        headEntity.setTb_(TBType.FA.name());
        headEntity.setTb_no_(tbNo);
        headEntity.setTb_date_(new Datetime());
        headEntity.setSales_code_(handle.getUserCode());
        headEntity.setDept_code_(headIn.getString("dept_code_"));
        headEntity.setWh_code_(headIn.getString("wh_code_"));
        // When warehouse control is whcNone, the caller's wh_code_ is replaced with a fixed value,
        // so the empty check below can only fail when warehouse control is in use.
        if (whs == TWHControl.whcNone) {
            headEntity.setWh_code_("仓库");
        }
        if (Utils.isEmpty(headEntity.getWh_code_())) {
            throw new DataValidateException("仓别不允许为空");
        }
        headEntity.setStatus_(0);

        String currency = headIn.getString("currency_");
        headEntity.setCurrency_(currency);
        // The exchange rate is the newest rate on the currency's header record. It falls back to
        // 1.0 when no record exists for that currency code, including when currency_ is empty.
        headEntity.setExrate_(EntityQuery.findOne(handle, CurrencyHeadEntity.class, currency).map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        // The default receive date is three days after today.
        headEntity.setReceive_date_(new FastDate().inc(Datetime.DateType.Day, 3));
        headEntity.setSum_num_(0.0);
        headEntity.setTori_amount_(0.0);
        headEntity.setSup_code_(headIn.getString("sup_code_"));
        headEntity.setFinal_(false);
        headEntity.setPrint_times_(0);
        // Nothing is written before the permission check, the duplicate-number check and the
        // warehouse check have all passed. Only the new document number is returned.
        head.post(headEntity);
        DataSet dataSet = new DataSet();
        dataSet.head().setValue("tb_no_", tbNo);
        return dataSet.setOk();
    }

    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet download(IHandle handle, DataRow headIn) throws DataException {

        String tbNo = headIn.getString("tb_no_");
        // An unknown number fails with a query exception before any result is built.
        TranFAHEntity headEntity = EntityQuery.findOne(handle, TranFAHEntity.class, tbNo)
                .orElseThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));

        DataSet dataSet = new DataSet();

        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);

        // Department, supplier and sales names are looked up from caches and added to the head. A
        // code with no match returns whatever default getOrDefault gives.
        dataSet.head().loadFromEntity(headEntity);
        dataSet.head().setValue("dept_name_", deptList.getOrDefault(DeptEntity::getName_, headEntity.getDept_code_()));
        String supName = supList.getOrDefault(SupInfoEntity::getShortName_, headEntity.getSup_code_());
        dataSet.head().setValue("sup_name_", supName);
        dataSet.head().setValue("sales_name_", UserList.getName(headEntity.getSales_code_()));
        // Status is copied a second time under a capitalised key, alongside the lower-case status_
        // that loadFromEntity has already set.
        dataSet.head().setValue("Status_", headEntity.getStatus_());

        // 快到期
        if ((headEntity.getReceive_date_() != null) && new FastDate().inc(Datetime.DateType.Day, 3).after(headEntity.getReceive_date_())) {
            // font_ marks a document whose receive date falls before the point three days from
            // today. For example, with today as day 10, a receive date of day 12 is before day 13,
            // so font_ is set. A date of day 14 is not, so it stays unset.
            dataSet.head().setValue("font_", true);
        }

        Set<TranFABEntity> bodySet = EntityQuery.findMany(handle, TranFABEntity.class, tbNo);
        bodySet.forEach(item -> {
            dataSet.createDataRow().loadFromEntity(item);
            // Each body row also carries part_code_ under a second key, PartCode_.
            dataSet.setValue("PartCode_", item.getPart_code_());
        });

        return dataSet.setOk();
    }

    @DataValidates(value = {
            @DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "status_", name = "单据状态")
    })
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException, ServiceException {
        String tbNo = headIn.getString("tb_no_");
        int status = headIn.getInt("status_");
        DataSet set;
        // Only three targets are accepted: -1 voids, 0 reverts to draft and 1 makes effective. Any
        // other value is rejected, including 2, which is reached only through the workflow branch
        // of updateStatus1.
        switch (status) {
            case -1 -> set = updateStatus3(handle, tbNo);
            case 0 -> set = updateStatus0(handle, tbNo);
            case 1 -> set = updateStatus1(handle, tbNo);
            default -> throw new DataValidateException(String.format("不支持的单据状态：%s", status));
        }
        return set;
    }

    // 作废
    private DataSet updateStatus3(IHandle handle, String tbNo) throws DataException {
        // Voiding needs the recycle right on purchase.tran.fa.
        PassportRecord ps = new PassportRecord(handle, "purchase.tran.fa");
        DataValidateException.stopRun("您没有料品请购单作废权限，不允许作废单据！", !ps.isRecycle());

        EntityOne<TranFAHEntity> head = EntityOne.open(handle, TranFAHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));

        TranFAHEntity headEntity = head.get();
        // Only drafts and workflow-pending documents can be voided. An effective document must
        // first be reverted through updateStatus0.
        if (headEntity.getStatus_() == -1) {
            throw new DataValidateException("该单据已作废，不允许重复作废！");
        } else if (headEntity.getStatus_() == 1) {
            throw new DataValidateException("该单据已生效，请先撤销再作废！");
        }
        // Unlike the other two status changes, this single-row update runs without a Transaction.
        head.update(item -> item.setStatus_(-1));

        String tempStr;
        tempStr = String.format("%s 作废了草稿状态下的料品请购单 %s",
                handle.getSession().getUserName(), tbNo);
        // A history entry naming the user and the document is kept at the one-year history level.
        HistoryLevel.Year1.append(handle, tempStr);

        return new DataSet().setOk();
    }

    // 生效
    private DataSet updateStatus1(IHandle handle, String tbNo) throws DataException, ServiceException {
        // Making a document effective needs the finish right on purchase.tran.fa.
        PassportRecord ps = new PassportRecord(handle, "purchase.tran.fa");
        DataValidateException.stopRun("您没有料品请购单的生效权限，不允许生效单据！", !ps.isFinish());

        DataSet dataSet = new DataSet();

        try (Transaction tx = new Transaction(handle)) {
            EntityOne<TranFAHEntity> head = EntityOne.open(handle, TranFAHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));

            TranFAHEntity headEntity = head.get();
            if (headEntity.getStatus_() == -1) {
                throw new DataValidateException("该单据已作废，不允许生效！");
            }
            if (headEntity.getStatus_() == 1) {
                throw new DataValidateException("该单据已生效，不允许重复生效！");
            }
            // workflow
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle, DataRow.of("tb", TBType.FA.name()))
                    .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                String flowClass = WorkflowConfig.getFlowClass(handle, TBType.FA);
                // The flow class name set up for TBType.FA is resolved to a bean that checks a row
                // built from the current header.
                WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
                // When the workflow check fails, the header goes to status 2 and that change is
                // committed on its own. The method then returns with work_flow_ set, and the lines
                // are not touched.
                if (!obj.check(new DataRow().loadFromEntity(headEntity))) {
                    head.update(item -> item.setStatus_(2));
                    tx.commit();
                    dataSet.head().setValue("work_flow_", true);
                    return dataSet.setOk();
                }
            }
            // The header is marked effective and final before the lines are checked. If the lines
            // turn out to be empty, the exception leaves the block before tx.commit() is reached.
            head.update(item -> {
                item.setStatus_(1);
                item.setFinal_(true);
            });

            EntityMany<TranFABEntity> many = EntityMany.open(handle, TranFABEntity.class, tbNo);
            if (many.isEmpty()) {
                throw new DataValidateException("单身记录为空，不允许生效！");
            }

            // Every line becomes final and is reset to the not-finished state, ready for
            // downstream documents to link to it and receive against it.
            many.updateAll(item -> {
                item.setFinal_(true);
                item.setFinish_(TranFABEntity.FABFinishEnum.未完成);
            });

            String tempStr;
            tempStr = String.format("%s 确认了草稿状态的料品请购单 %s",
                    handle.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(handle, tempStr);
            tx.commit();
        }

        return new DataSet().setOk();
    }

    // 撤销
    private DataSet updateStatus0(IHandle handle, String tbNo) throws DataException, ServiceException {
        // Reverting to draft needs the cancel right on purchase.tran.fa.
        PassportRecord ps = new PassportRecord(handle, "purchase.tran.fa");
        DataValidateException.stopRun("您没有料品请购单撤销权限，不允许撤销！", !ps.isCancel());

        try (Transaction tx = new Transaction(handle)) {
            EntityOne<TranFAHEntity> head = EntityOne.open(handle, TranFAHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
            TranFAHEntity headEntity = head.get();
            // Voided and draft documents are refused, so only effective or workflow-pending
            // documents can be reverted.
            if (headEntity.getStatus_() == -1) {
                throw new DataValidateException("该单据已作废，不允许撤销！");
            }
            if (headEntity.getStatus_() == 0) {
                throw new DataValidateException("该单据已转草稿，不允许重复撤销！");
            }
            // workflow
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(handle, DataRow.of("tb", TBType.FA.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                // When workflow is on, the flow status for this document number is updated before
                // the header is changed.
                WorkflowConfig.updateFlowStatus(handle, tbNo);
            }
            head.update(item -> {
                item.setStatus_(0);
                item.setFinal_(false);
            });

            EntityMany<TranFABEntity> many = EntityMany.open(handle, TranFABEntity.class, tbNo);
            // Lines are cleared one at a time. If any line already links to a downstream document
            // through obj_no_, an exception is thrown before tx.commit(), so the revert is not
            // committed.
            for (TranFABEntity entity : many) {
                entity.setFinal_(false);
                if (!Utils.isEmpty(entity.getObj_no_())) {
                    throw new DataQueryException("该料品请购单 %s :已存在单据[%s-%s]，不允许撤消！",
                            tbNo, entity.getObj_no_(), entity.getObj_it_());
                }
                // The finish state is set to null, back to how an unconfirmed draft line stands.
                entity.setFinish_(null);
                many.post(entity);
            }

            String tempStr;
            tempStr = String.format("%s 撤销了已生效的料品请购单 %s",
                    handle.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(handle, tempStr);
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Saving needs the update right on purchase.tran.fa. Only effective documents (status 1) are
     * blocked, so drafts, workflow-pending and voided documents can all still be edited.
     */
    @DataValidate(value = "tb_no_", name = "请购单号")
    public boolean modify(IHandle handle, DataSet dataIn) throws DataException {
        // 权限判断
        if (!SecurityPolice.check(handle, "purchase.tran.fa", "update")) {
            throw new DataValidateException(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(),
                    "modify"));
        }
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");

        try (Transaction tx = new Transaction(handle)) {
            // 更新表头
            EntityOne<TranFAHEntity> head = EntityOne.open(handle, TranFAHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));

            TranFAHEntity headEntity = head.get();
            if (headEntity.getStatus_() == 1) {
                throw new DataValidateException("该单据已经生效，不允许修改！");
            }
            // Every listed header field is overwritten from headIn, including with empty values
            // when a key is missing.
            headEntity.setTb_date_(headIn.getDatetime("tb_date_"));
            headEntity.setSales_code_(headIn.getString("sales_code_"));
            headEntity.setManage_no_(headIn.getString("manage_no_"));
            headEntity.setWh_code_(headIn.getString("wh_code_"));
            headEntity.setRemark_(headIn.getString("remark_"));
            headEntity.setCurrency_(headIn.getString("currency_"));
            headEntity.setExrate_(headIn.getDouble("exrate_"));
            headEntity.setReceive_date_(headIn.getDatetime("receive_date_"));
            headEntity.setDept_code_(headIn.getString("dept_code_"));
            headEntity.setSup_code_(headIn.getString("sup_code_"));

            // 更新表体
            // 取已经存在的明细档
            EntityMany<TranFABEntity> many = EntityMany.open(handle, TranFABEntity.class, tbNo);
            // Existing lines are indexed by it_ so that each incoming row either updates the line
            // with the same it_ or is added as a new line. Stored lines whose it_ does not appear
            // in the input are left as they are.
            LinkedHashMap<Integer, TranFABEntity> map = many.map(TranFABEntity::getIt_);
            double totalNum = 0;
            double totalAmount = 0;
            // Totals add up only the incoming rows. For example, rows with num_ 2 and 3 and
            // ori_amount_ 20 and 45 give sum_num_ 5 and tori_amount_ 65.
            while (dataIn.fetch()) {
                int it = dataIn.getInt("it_");
                TranFABEntity entity = new TranFABEntity();
                if (map.containsKey(it)) {
                    entity = map.get(it);
                }
                entity.setTb_no_(tbNo);
                entity.setIt_(it);
                entity.setPart_code_(dataIn.getString("part_code_"));
                entity.setDesc_(dataIn.getString("desc_"));
                entity.setSpec_(dataIn.getString("spec_"));
                entity.setUnit_(dataIn.getString("unit_"));
                double num = dataIn.getDouble("num_");
                // A negative quantity stops the save partway through the loop; the exception
                // leaves before tx.commit() is reached.
                if (num < 0) {
                    throw new DataValidateException("数量不允许小于0");
                }
                totalNum += num;
                entity.setNum_(num);
                entity.setReceive_num_(dataIn.getDouble("receive_num_"));
                entity.setCw_code_(dataIn.getString("cw_code_"));
                entity.setOri_up_(dataIn.getDouble("ori_up_"));
                double amount = dataIn.getDouble("ori_amount_");
                totalAmount += amount;
                entity.setOri_amount_(amount);
                entity.setRemark_(dataIn.getString("remark_"));
                entity.setReceive_date_(dataIn.getDatetime("receive_date_"));
                entity.setUnit1_(dataIn.getString("unit1_"));
                entity.setRate1_(dataIn.getDouble("rate1_"));
                entity.setNum1_(dataIn.getDouble("num1_"));
                many.post(entity);
            }

            // The header is posted after all the lines, so its totals match the rows that were
            // just written.
            headEntity.setSum_num_(totalNum);
            headEntity.setTori_amount_(totalAmount);
            head.post(headEntity);
            tx.commit();
        }
        return true;
    }

    @DataValidates(value = {
            @DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "it_", name = "单序")
    })
    public boolean deleteBody(IHandle handle, DataRow headIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = headIn.getString("tb_no_");
            // A missing header is treated as status 0, so its lines can still be deleted.
            int status = EntityQuery.findOne(handle, TranFAHEntity.class, tbNo).map(TranFAHEntity::getStatus_).orElse(0);
            if (status == 1 || status == -1) {
                throw new DataValidateException("该单据已生效或已作废，不允许删除！");
            }
            EntityOne<TranFABEntity> body = EntityOne.open(handle, TranFABEntity.class, tbNo, headIn.getString("it_"));
            if (body.isPresent()) {
                TranFABEntity entity = body.get();
                // 回写单据总额
                EntityOne.open(handle, TranFAHEntity.class, tbNo)
                        .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo))
                        .update(item -> {
                            // The header totals are reduced by the line's num_ and by num_ times
                            // ori_up_. For example, a line with num_ 4 and ori_up_ 2.5 takes 4 off
                            // sum_num_ and 10 off tori_amount_.
                            item.setSum_num_(item.getSum_num_() - entity.getNum_());
                            item.setTori_amount_(item.getTori_amount_() - (entity.getNum_() * entity.getOri_up_()));
                        });
                body.delete();
            }

            // After any deletion, each remaining line's it_ is rewritten from its record position,
            // so line numbers are assigned again over the rows that are left.
            EntityMany.open(handle, TranFABEntity.class, tbNo).updateAll(item -> {
                item.setIt_(item.findRecNo());
            });
            tx.commit();
        }
        return true;
    }

    public boolean batchUpdateObj(IHandle handle, DataSet dataIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            // The cursor is moved to the first record before the fetch loop, so rows the caller
            // has already walked through are still processed.
            dataIn.first();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("tb_no_");
                String it = dataIn.getString("it_");
                EntityOne<TranFABEntity> one = EntityOne.open(handle, TranFABEntity.class, tbNo, it)
                        .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s-%s", tbNo, it));

                TranFABEntity entity = one.get();
                // A line must be final, meaning its document was made effective, before a
                // downstream link can be written to it. Any such failure stops the whole batch
                // before commit.
                if (!entity.getFinal_()) {
                    throw new DataValidateException("该单据未生效，不允许生成采购订单");
                }

                entity.setObj_type_(dataIn.getEnum("obj_type_", TranFABEntity.FABObjTypeEnum.class));
                entity.setObj_no_(dataIn.getString("obj_no_"));
                entity.setObj_it_(dataIn.getInt("obj_it_"));

                one.post(entity);
            }
            tx.commit();
        }
        return true;
    }

    @DataValidates(value = {
            @DataValidate(value = "TBNo_", name = "单据编号"),
            @DataValidate(value = "It_", name = "单序")
    })
    public boolean clearObj(IHandle handle, DataRow headIn) {

        // TBNo_ is the downstream document number. Lines are found through their obj_no_ link, not
        // through their own tb_no_.
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");

        EntityMany<TranFABEntity> many = EntityMany.open(handle, TranFABEntity.class, where -> {
            where.eq("obj_no_", tbNo);
        });
        for (TranFABEntity entity : many) {
            // With IsDelete_ set, the downstream line It_ has been removed. For example, with It_
            // 3, a link to 5 becomes 4, a link to 3 is cleared and a link to 2 stays. Without
            // IsDelete_, every link to that downstream document is cleared.
            if (headIn.getBoolean("IsDelete_")) {
                if (entity.getObj_it_() > it) {
                    entity.setObj_it_(entity.getObj_it_() - 1);
                } else if (entity.getObj_it_() == it) {
                    entity.setObj_type_(null);
                    entity.setObj_no_(null);
                    entity.setObj_it_(null);
                }
            } else {
                entity.setObj_type_(null);
                entity.setObj_no_(null);
                entity.setObj_it_(null);
            }
            many.post(entity);
        }
        return true;
    }

    @DataValidates(value = {
            @DataValidate(value = "TBNo_", name = "单据编号"),
            @DataValidate(value = "It_", name = "单序"),
            @DataValidate(value = "Num_", name = "数量")
    })
    public boolean updateReceiveNum(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");
        double num = headIn.getDouble("Num_");

        // Num_ is a received quantity, and it may be negative. It is spread over the lines linked
        // to downstream line It_, in the order they are returned.
        try (Transaction tx = new Transaction(handle)) {
            EntityMany<TranFABEntity> many = EntityMany.open(handle, TranFABEntity.class, where -> {
                where.eq("obj_no_", tbNo).eq("obj_it_", it);
            });
            if (many.isPresent()) {
                for (TranFABEntity entity : many) {
                    // A negative amount larger than what a line has received takes that line back
                    // to zero and carries the rest forward. For example, with Num_ -5 and 3
                    // received, the line goes to 0 and -2 moves on to the next line.
                    if (num + entity.getReceive_num_() <= 0) {
                        num += entity.getReceive_num_();
                        entity.setReceive_num_(0.0);
                        entity.setFinish_(TranFABEntity.FABFinishEnum.未完成);
                    } else if (num + entity.getReceive_num_() < entity.getNum_()) {
                        entity.setReceive_num_(entity.getReceive_num_() + num);
                        entity.setFinish_(TranFABEntity.FABFinishEnum.未完成);
                        num = 0;
                    } else {
                        // Otherwise the line is filled to num_ and marked closed, and only the
                        // surplus moves on. For example, with Num_ 8, num_ 10 and 4 received, the
                        // line closes at 10 and 2 is carried to the next line. Any amount left
                        // after the last line is dropped.
                        num -= entity.getNum_() - entity.getReceive_num_();
                        entity.setReceive_num_(entity.getNum_());
                        entity.setFinish_(TranFABEntity.FABFinishEnum.已结案);
                    }
                    many.post(entity);
                }
            }
            tx.commit();
        }
        return true;
    }

    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean updateFlowHB(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        // The flow header and body are updated before the status check, so this step runs even
        // when the document turns out to be effective.
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        EntityOne<TranFAHEntity> one = EntityOne.open(handle, TranFAHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
        TranFAHEntity entity = one.get();
        if (entity.getStatus_() == 1) {
            throw new DataQueryException("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo);
        } else {
            // Any status other than effective is reset to draft.
            one.update(item -> item.setStatus_(0));
        }
        return true;
    }

    public DataSet searchBody(IHandle handle, DataRow headIn) {

        Set<TranFABEntity> bodySet = EntityQuery.findMany(handle, TranFABEntity.class, where -> {
            // IsObjNoNull picks lines with or without a downstream link, depending on its boolean
            // value.
            if (headIn.hasValue("IsObjNoNull")) {
                where.isNull("obj_no_", headIn.getBoolean("IsObjNoNull"));
            }
            if (headIn.hasValue("final_")) {
                where.eq("final_", headIn.getBoolean("final_"));
            }
            if (headIn.hasValue("tb_no_")) {
                where.like("tb_no_", headIn.getString("tb_no_"), SqlWhere.LinkOptionEnum.All);
            }
            if (headIn.hasValue("it_")) {
                where.eq("it_", headIn.getInt("it_"));
            }
            String searchText = headIn.getString("search_text_");
            // The free-text term must match at least one of document number, remark, part code,
            // spec or description. It is combined by AND with the other filters.
            if (headIn.hasValue("search_text_")) {
                where.AND().or()
                        .like("tb_no_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("remark_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("part_code_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("spec_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("desc_", searchText, SqlWhere.LinkOptionEnum.All);
            }
        });

        DataSet dataOut = new DataSet();
        bodySet.forEach(item -> dataOut.createDataRow().loadFromEntity(item));
        // The rows are sorted by document number and then line number, whatever order the query
        // returned them in.
        dataOut.setSort("tb_no_", "it_");
        return dataOut.setOk();
    }

    @DataValidates(value = {
            @DataValidate(value = "TBNo_", name = "单据编号"),
            @DataValidate(value = "TargetTBNo_", name = "目标单号"),
    })
    public boolean changeObjNo(IHandle handle, DataRow headIn) {
        EntityMany<TranFABEntity> many;
        // With It_, only links to that one downstream line move. Without it, every line linked to
        // the downstream document TBNo_ moves.
        if (headIn.hasValue("It_")) {
            many = EntityMany.open(handle, TranFABEntity.class, where -> {
                where.eq("obj_no_", headIn.getString("TBNo_"))
                        .eq("obj_it_", headIn.getInt("It_"));
            });
        } else {
            many = EntityMany.open(handle, TranFABEntity.class, where -> {
                where.eq("obj_no_", headIn.getString("TBNo_"));
            });
        }
        if (many.isPresent()) {
            boolean hasTargetIt = headIn.hasValue("TargetIt_");
            // obj_no_ always moves to TargetTBNo_. obj_it_ changes only when TargetIt_ is given;
            // otherwise each line keeps its old downstream line number.
            many.updateAll(item -> {
                item.setObj_no_(headIn.getString("TargetTBNo_"));
                if (hasTargetIt) {
                    item.setObj_it_(headIn.getInt("TargetIt_"));
                }
            });
        }
        return true;
    }

    public static void main(String[] args) {
        // Builds the source for the service signatures of this class.
        ServiceSign.buildSourceCode(SvrTranFA.class);
    }
}
