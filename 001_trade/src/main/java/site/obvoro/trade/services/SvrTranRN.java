/*
 * Manages purchase receipt documents, each a header row (PurReceiptHEntity) with body lines
 * (PurReceiptBEntity) that point back to purchase order lines through src_no_ and src_it_. A
 * receipt is created empty or from order lines, edited, then moved by updateStatus between draft
 * 0, effective 1 and voided -1, and updateStatus1 can also park it at 2 when a workflow check does
 * not pass. Body lines whose part uses lot numbers get box detail rows generated by
 * searchProdayDetail. Saving, copying or deleting box rows calls updateBody, which re-sums box
 * quantities into the body line num_. When another document takes over a line, the line's do_no_
 * is set, which blocks undoing the receipt until updateBodyByABDelete clears it.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ProdayDetailEntity;
import site.obvoro.common.core.entity.PurReceiptBEntity;
import site.obvoro.common.core.entity.PurReceiptHEntity;
import site.obvoro.common.core.entity.Purb;
import site.obvoro.common.core.entity.Purh;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.qcManage.entity.QCCategoryCodeEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;

/**
 * 采购暂收单
 */
@Component
@LastModified(main = "李明", name = "李明", date = "2024-03-02")
public class SvrTranRN implements IService {

    /**
     * 单据服务主表查询
     *
     * @param headIn
     * @param handle
     * @return
     * @throws ServiceExecuteException
     */
    @DataValidates({
            // Both dates are required. Because the range runs from the start of the first day to
            // the end of the last day, equal start and end dates still match the whole of that
            // day.
            @DataValidate(value = "start_date_", name = "起始日期"),
            @DataValidate(value = "end_date_", name = "截止日期")
    })
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // 条件查询
        DataSet ds = EntityQuery.findDataSet(handle, PurReceiptHEntity.class, where -> {
            // 设置日期
            where.between("tb_date_", headIn.getDatetime("start_date_").toDayStart(), headIn.getDatetime("end_date_").toDayEnd());
            // 查询状态
            if (headIn.hasValue("status_")) {
                // Any status above -2 is an exact match, so 1 gives only effective receipts and -1
                // only voided ones. -2 or lower gives every status above -1, which leaves out only
                // voided rows. When status_ is absent there is no status filter at all, so voided
                // rows are included.
                if (headIn.getInt("status_") > -2)
                    where.eq("status_", headIn.getInt("status_"));
                else // 所有项目，但不查询作废的
                    where.gt("status_", -1);
            }
            // 查询条件
            if (headIn.hasValue("search_text_")) {
                where.AND().or().like("tb_no_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All);
            }
        }).disableStorage();
        // 查询更多信息
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        // This pass adds display-only columns to each header row. For rows in status 2 (submitted
        // for workflow review) it also makes one local service call per row to fetch the audit
        // record.
        while (ds.fetch()) {
            // 供应商名称
            String supCode = ds.getString("sup_code_");
            // The supplier short name comes from a batch cache keyed by supplier code, which
            // avoids one query per row.
            ds.setValue("sup_name_", supList.getOrDefault(SupInfoEntity::getShortName_, supCode));
            // 流程审核意见（状态2为已提交审核）
            if (ds.getInt("status_") == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle,
                        DataRow.of("TBNo_", ds.getString("tb_no_"), "data", "")).getHeadOutElseThrow().getString("result");
                // HTML line breaks in the audit text are replaced with non-breaking spaces before
                // the text is stored in CheckRecord.
                ds.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return ds.setOk();
    }

    /**
     * 查询可导入暂收单的采购订单明细
     *
     * @return DataSet
     */
    @DataValidates({
            // Both dates are required. They bound the purchase order date (TBDate_) from the start
            // of the first day to the end of the last day.
            @DataValidate(value = "StartDate_", name = "起始日期"),
            @DataValidate(value = "EndDate_", name = "截止日期")
    })
    public DataSet searchDA(IHandle handle, DataRow headIn) {
        // 按条件查询采购订单
        Set<Purh> headSet = EntityQuery.findMany(handle, Purh.class, where -> {
            // 设置日期
            where.between("TBDate_", headIn.getDatetime("StartDate_").toDayStart(), headIn.getDatetime("EndDate_").toDayEnd());
            // Status_, SupCode_ and SearchText_ are optional filters. When one is absent its
            // condition is simply not added.
            if (headIn.hasValue("Status_"))
                where.eq("Status_", headIn.getInt("Status_"));
            // 供应商
            if (headIn.hasValue("SupCode_"))
                where.eq("SupCode_", headIn.getString("SupCode_"));
            // 查询条件
            if (headIn.hasValue("SearchText_")) {
                where.AND().or().like("TBNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
        });
        // 采购订单转成map
        Map<String, Purh> map = headSet.stream().collect(Collectors.toMap(Purh::getTBNo_, item -> item));
        // Orders are keyed by TBNo_; Collectors.toMap throws IllegalStateException if two orders
        // share a number. When no order matches, an empty successful set is returned before any
        // detail or receipt query runs.
        if (Utils.isEmpty(map)) {
            return new DataSet().setOk();
        }

        // 按订单编号查询采购订单明细
        DataSet ds = EntityQuery.findDataSet(handle, Purb.PurbEntity.class, where -> {
            where.in("TBNo_", map.keySet());
            where.eq("Finish_", false);
        }).disableStorage();

        // 查询已被未作废暂收单引用的采购单号
        MysqlQuery query = new MysqlQuery(handle);
        // Collects every order number already used as a source by a receipt whose status is above
        // -1 (draft, effective or submitted). Voided receipts do not count, so their order lines
        // become importable again.
        query.add("select b.src_no_ from %s h", "t_pur_receipth");
        query.add("inner join %s b on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "t_pur_receiptb");
        query.addWhere().in("b.src_no_", map.keySet()).gt("h.status_", -1).build();
        query.openReadonly();
        Set<String> set = query.records().stream().map(x -> x.getString("src_no_"))
                .collect(Collectors.toSet());

        // 查询供应商
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        // Only unfinished order lines (Finish_ false) were loaded. The set holds order numbers,
        // not order lines, so once any line of an order sits on a live receipt, every line of that
        // order is removed from the result.
        while (ds.fetch()) {
            String tbNo = ds.getString("TBNo_");
            // 判断该单是否已导入采购暂收单
            if (set.contains(tbNo)) {
                ds.delete();
                // Skips the supplier lookup for a row that has just been deleted.
                continue;
            }
            // 查询更多信息
            String supCode = map.get(tbNo).getSupCode_();
            // Detail rows carry no supplier, so the supplier is taken from the parent order header
            // found in the map.
            ds.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, supCode));
        }
        return ds.setOk();
    }

    /**
     * 从采购订单导入采购暂收单
     *
     * @param dataIn
     * @return
     * @throws DataException
     */
    public DataSet appendFromDA(IHandle handle, DataSet dataIn) throws DataException {
        // The head row names the source purchase order, and each data row names one of its lines
        // (TBNo_ and It_). The order is checked for existence before a new receipt number is
        // built.
        String daNo = dataIn.getString("TBNo_");
        Optional<Purh> optional = EntityQuery.findOne(handle, Purh.class, daNo);
        if (optional.isEmpty()) {
            throw new DataQueryException("找不到单据编号：%s", daNo);
        }
        Purh purhEntity = optional.get();
        // 创建暂收单
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.RN);
        try (Transaction tx = new Transaction(handle)) {
            // 暂收单单头
            EntityOne.open(handle, PurReceiptHEntity.class, tbNo)
                    .isPresentThrow(() -> new DataQueryException("单据编号：%s 已存在", tbNo))
                    .orElseInsert(item -> {
                        // A new receipt header starts as a draft: today's date, the order's
                        // supplier, status 0 and final_ false.
                        item.setTb_no_(tbNo);
                        item.setTb_date_(new FastDate());
                        item.setSup_code_(purhEntity.getSupCode_());
                        item.setStatus_(0);
                        item.setFinal_(false);
                    });
            // 因为子表只有一个tb_no_，所以不需要配置所有主键
            dataIn.head().setValue("tb_no_", tbNo);
            this.appendBody(handle, dataIn);
            tx.commit();
        }
        // Only the new receipt number is returned, so the caller can open the document.
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }

    /**
     * 获取主表资料
     *
     * @param headIn
     * @return
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet download(IHandle handle, DataRow headIn) throws DataException {
        // 单号
        String tbNo = headIn.getString("tb_no_");
        // 暂收主表
        Optional<PurReceiptHEntity> optional = EntityQuery.findOne(handle, PurReceiptHEntity.class, tbNo);
        // A missing header is an error, not an empty result.
        if (optional.isEmpty()) {
            throw new DataQueryException("找不到单据编号：%s", tbNo);
        }
        PurReceiptHEntity purReceiptHEntity = optional.get();
        // 将获取到的单头数据写入dataset
        DataSet dataOut = new DataSet();
        // Header fields are copied as they are stored. Only sup_name_ is added, resolved through
        // the supplier cache.
        dataOut.head().loadFromEntity(purReceiptHEntity);

        // 拼接名称到dataset中
        // 1、供应商名称
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        String supCode = purReceiptHEntity.getSup_code_();
        dataOut.head().setValue("sup_name_", supList.getOrDefault(SupInfoEntity::getShortName_, supCode));
        // 暂收单身数据
        Set<PurReceiptBEntity> many = EntityQuery.findMany(handle, PurReceiptBEntity.class, tbNo);
        // One output row per body line. is_free_ is true when spare_num_ is above 0, and src_it_
        // is replaced by "order-line" text: src_no_ DA100 with src_it_ 2 gives "DA100-2".
        for (PurReceiptBEntity entity : many) {
            dataOut.append();
            dataOut.current().loadFromEntity(entity);
            dataOut.setValue("is_free_", entity.getSpare_num_() > 0);
            dataOut.setValue("src_it_", String.format("%s-%s",entity.getSrc_no_(),entity.getSrc_it_()));
        }
        return dataOut.setOk();
    }

    /**
     * 修改主表状态，并执行相应的方法 0编辑，1生效，-1作废
     *
     * @param headIn
     * @return
     * @throws ServiceException
     */
    @DataValidates({
            // Dispatches on the requested target status. Status 2 cannot be requested here,
            // because only updateStatus1 sets it, internally.
            @DataValidate(value = "tb_no_", name = "单据日期"),
            @DataValidate(value = "status_", name = "单据状态")
    })
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException, ServiceException {
        // 单号
        String tbNo = headIn.getString("tb_no_");
        // 状态
        int status = headIn.getInt("status_");
        DataSet set;
        // -1 voids the receipt, 0 undoes it back to draft and 1 makes it effective. Any other
        // value throws DataValidateException.
        switch (status) {
            case -1:
                set = updateStatus3(handle, tbNo);
                break;
            case 0:
                set = updateStatus0(handle, tbNo);
                break;
            case 1:
                set = updateStatus1(handle, tbNo);
                break;
            default:
                throw new DataValidateException(String.format("无效的单据状态：%s", status));
        }
        return set;
    }

    /**
     * 作废
     *
     * @param tbNo 单号
     * @return
     * @throws DataException
     */
    private DataSet updateStatus3(IHandle handle, String tbNo) throws DataException {
        // 查询暂收单
        EntityOne<PurReceiptHEntity> head = EntityOne.open(handle, PurReceiptHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
        // Voiding is allowed only from draft 0 or submitted 2. An effective receipt must first be
        // undone through updateStatus0.
        PurReceiptHEntity purReceiptHEntity = head.get();
        if (purReceiptHEntity.getStatus_() == -1) {
            throw new DataQueryException("该单已被作废，不允许重复作废");
        }

        if (purReceiptHEntity.getStatus_() == 1) {
            throw new DataQueryException("该单已生效，请先撤销后作废");
        }

        // Only the header status changes; body lines and box rows are left as they are. There is
        // no transaction here because it is a single update.
        head.update(item -> {
            item.setStatus_(-1);
        });
        return new DataSet().setOk();
    }

    /**
     * 对单据进行审核
     *
     * @param tbNo 单号
     * @return
     * @throws DataException
     */
    private DataSet updateStatus1(IHandle handle, String tbNo) throws DataException, ServiceException {
        // dataOut stays empty unless the workflow path sets WorkFlow_, which tells the caller the
        // receipt went to review instead of becoming effective.
        DataSet dataOut = new DataSet();
        // 启动事务
        try (Transaction tx = new Transaction(handle)) {
            // 1、查询采购暂收单主表
            EntityOne<PurReceiptHEntity> head = EntityOne.open(handle, PurReceiptHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
            PurReceiptHEntity purReceiptHEntity = head.get();
            // 2、状态判定
            if (purReceiptHEntity.getStatus_() == 1) {
                throw new DataQueryException("该单据已生效，不允许重复生效");
            }
            if (purReceiptHEntity.getStatus_() == -1) {
                throw new DataQueryException("该单据已作废，不允许生效");
            }
            // 流程控制
            TBType tb = TBType.RN;
            // Whether workflow applies is read per document type, here RN, from the admin options
            // service.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(handle, DataRow.of("tb", tb.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                String flowClass = WorkflowConfig.getFlowClass(handle, tb);
                // The flow implementation is a bean named by the workflow configuration. When its
                // check on the header fails, the receipt is parked at status 2 and committed, and
                // the method returns before any body validation or final_ changes.
                WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
                // 流程检查不通过，则将状态改为已提交审核
                if (!obj.check(new DataRow().loadFromEntity(purReceiptHEntity))) {
                    head.update(item -> {
                        item.setStatus_(2);
                    });
                    tx.commit();
                    dataOut.head().setValue("WorkFlow_", true);
                    return dataOut.setOk();
                }
            }

            // 3、暂收单生效，将主表的final设为true
            head.update(item -> {
                // The header is marked effective before the body checks. If any check below
                // throws, tx.commit is never reached and the change is not committed.
                item.setStatus_(1);
                item.setFinal_(true);
            });

            // 4、将子表的final设为true，并检查进货数量与分箱数据
            EntityMany<PurReceiptBEntity> many = EntityMany.open(handle, PurReceiptBEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException("单身记录为空"));

            // Each line must point at an existing order line, and its num_ may not exceed the
            // order quantity. For example, receiving 120 against an order of 100 is rejected,
            // while exactly 100 passes. spare_num_ is not part of this comparison.
            for (PurReceiptBEntity entity : many) {
                EntityOne<Purb> purbOne = EntityOne.open(handle, Purb.class, entity.getSrc_no_(), entity.getSrc_it_().toString());
                if (purbOne.isEmpty()) {
                    throw new DataQueryException("找不到采购订单：%s-%s", entity.getSrc_no_(), entity.getSrc_it_());
                }
                if (entity.getNum_() > purbOne.get().getNum_()) {
                    throw new DataQueryException("商品 %s 进货数量不允许大于采购数量", entity.getPart_code_());
                }
                // A part that uses lot numbers must have at least one box row for this receipt,
                // part, order and order line. Those rows are normally produced by
                // searchProdayDetail.
                if (isUseLotNo(handle,entity.getPart_code_())) {
                    Set<ProdayDetailEntity> prodayDetailSet = EntityQuery.findMany(handle, ProdayDetailEntity.class, where -> {
                        where.eq("TBNo_", tbNo)
                                .eq("PartCode_", entity.getPart_code_())
                                .eq("OrdNo_", entity.getSrc_no_())
                                .eq("OrdIt_", entity.getSrc_it_());
                    });
                    if (Utils.isEmpty(prodayDetailSet)) {
                        throw new DataQueryException("商品 %s 启用了批号管理，分箱数据维护为空，不允许生效", entity.getPart_code_());
                    }
                }
            }
            // final_ is set on the body lines only after every line has passed, so a rejection
            // leaves no partial update to commit.
            many.updateAll(item -> item.setFinal_(true));

            // 5、提交事务
            tx.commit();
        }
        return dataOut.setOk();
    }

    /**
     * 撤销
     *
     * @param tbNo 单号
     * @return
     * @throws DataException
     */
    private DataSet updateStatus0(IHandle handle, String tbNo) throws DataException, ServiceException {
        // Undoing is allowed from effective 1 or submitted 2. Draft and voided receipts are
        // rejected.
        try (Transaction tx = new Transaction(handle)) {
            // 1、单头状态判定
            EntityOne<PurReceiptHEntity> head = EntityOne.open(handle, PurReceiptHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
            PurReceiptHEntity purReceiptHEntity = head.get();
            if (purReceiptHEntity.getStatus_() == 0) {
                throw new DataQueryException("该单已为草稿状态，不允许重复撤销");
            }
            if (purReceiptHEntity.getStatus_() == -1) {
                throw new DataQueryException("该单已作废");
            }
            // 流程控制
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(handle, DataRow.of("tb", TBType.RN.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // When workflow is enabled, its flow status for this receipt is updated before the
            // do_no_ check below. Both happen inside the same transaction.
            if (workFlowEnabled) {
                WorkflowConfig.updateFlowStatus(handle, tbNo);
            }

            // 2、单身若存在do_no_，说明已导入其它单据，不允许撤销
            EntityMany.open(handle, PurReceiptBEntity.class, where -> {
                        where.eq("tb_no_", tbNo)
                                .isNull("do_no_", false)
                                .neq("do_no_", "");
                    })
                    .isPresentThrow(() -> new DataQueryException("该暂收单已导入到其它单据，不允许撤销"));

            // 3、暂收单撤销，将主表的final设为false
            head.update(item -> {
                // Reached only when no body line has a non-null, non-empty do_no_, meaning no line
                // has been taken into another document. The header and every line go back to draft
                // with final_ false.
                item.setStatus_(0);
                item.setFinal_(false);
            });

            // 4、将子表的final设为false
            EntityMany.open(handle, PurReceiptBEntity.class, tbNo).updateAll(item -> item.setFinal_(false));

            // 5、提交事务
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * 修改表头及单身信息
     *
     * @param dataIn
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean modify(IHandle handle, DataSet dataIn) throws DataException {
        // The header update is issued before the transaction below is opened. Its date, supplier,
        // remark and manage_no_ are overwritten from the head row, so empty values clear those
        // fields.
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");
        EntityOne.open(handle, PurReceiptHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo))
                .update(item -> {
                    item.setTb_date_(headIn.getDatetime("tb_date_"));
                    item.setSup_code_(headIn.getString("sup_code_"));
                    item.setRemark_(headIn.getString("remark_"));
                    item.setManage_no_(headIn.getString("manage_no_"));
                });

        // 启动事务
        try (Transaction tx = new Transaction(handle)) {
            // Existing lines are indexed by it_ as text, so each input row is matched to its line
            // through its own it_.
            EntityMany<PurReceiptBEntity> many = EntityMany.open(handle, PurReceiptBEntity.class, tbNo);
            // 使用map以便快速查询
            LinkedHashMap<String, PurReceiptBEntity> map = many.map(item -> String.valueOf(item.getIt_()));
            // it跟表里一一对应
            while (dataIn.fetch()) {
                // Input rows whose it_ has no existing line are skipped. This method only updates
                // num_, spare_num_ and remark_ on existing lines and never inserts or deletes.
                String it = dataIn.getString("it_");
                // 单身数据若不存在，是不允许直接修改的
                if (map.containsKey(it)) {
                    PurReceiptBEntity entity = map.get(it);
                    entity.setNum_(dataIn.getDouble("num_"));
                    entity.setSpare_num_(dataIn.getDouble("spare_num_"));
                    entity.setRemark_(dataIn.getString("remark_"));
                    many.post(entity);
                }
            }
            // 提交事务
            tx.commit();
        }
        return true;
    }

    /**
     * 删除暂收单身数据
     *
     * @param headIn
     * @return
     */

    @DataValidates({
            // Deletes one body line, then renumbers it_ on every remaining line from its record
            // position in the reopened set, all in one transaction. Box rows are keyed by order
            // number and line, not by it_, so they are not touched.
            @DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "it_", name = "单序")
    })
    public boolean deleteBody(IHandle handle, DataRow headIn) {
        // 启动事务
        try (Transaction tx = new Transaction(handle)) {
            // 删除本条记录
            EntityOne.open(handle, PurReceiptBEntity.class, headIn.getString("tb_no_"), headIn.getString("it_")).delete();
            // 重新排序
            EntityMany.open(handle, PurReceiptBEntity.class, headIn.getString("tb_no_"))
                    .updateAll(item -> item.setIt_(item.findRecNo()));
            // 提交事务
            tx.commit();

            return true;
        }
    }


    /**
     * APP/模块页面采购暂收单添加功能
     *
     * @param dataIn
     * @return
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean appendBody(IHandle handle, DataSet dataIn) {
        // Adds one body line per input row that names an existing purchase order line (TBNo_ plus
        // It_). Rows with no matching order line are skipped without error.
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");
        try (Transaction tx = new Transaction(handle)) {
            // 1、打开暂收单身
            EntityMany<PurReceiptBEntity> many = EntityMany.open(handle, PurReceiptBEntity.class, tbNo);
            // 查询已存在的采购订单记录
            BatchCache<Purb> purbList = EntityQuery.findBatch(handle, Purb.class);
            // 2、添加多条单身信息
            while (dataIn.fetch()) {
                String daNo = dataIn.getString("TBNo_");
                String it = dataIn.getString("It_");
                // 查询采购单是否存在
                Optional<Purb> purbOptional = purbList.get(daNo, it);
                if (purbOptional.isPresent()) {
                    Purb purbEntity = purbOptional.get();
                    many.insert(item -> {
                        item.setTb_no_(tbNo);
                        // The new line number follows the current count: with 3 lines already
                        // present, the next inserts get 4, then 5.
                        item.setIt_(many.size() + 1);
                        item.setPart_code_(purbEntity.getPartCode_());
                        item.setDesc_(purbEntity.getDesc_());
                        item.setSpec_(purbEntity.getSpec_());
                        // The received quantity and the spare (free) quantity start out equal to
                        // the ordered quantities. They can be changed later through modify or
                        // through box-row totals.
                        item.setNum_(purbEntity.getNum_());
                        // 赠品数量
                        item.setSpare_num_(purbEntity.getSpareNum_());
                        item.setSrc_no_(daNo);
                        // The same It_ value is read here as an int, while the cache lookup above
                        // used it as text.
                        item.setSrc_it_(dataIn.getInt("It_"));
                        item.setFinal_(false);
                    });
                }
            }
            tx.commit();
        }
        return true;
    }

    /**
     * APP/模块页面添加，添加单头信息
     *
     * @param headIn
     * @return
     */
    @DataValidate(value = "sup_code_", name = "厂商代码")
    public DataSet appendHead(IHandle handle, DataRow headIn) throws DataException {
        // Creates an empty draft header for the given supplier and returns its number. Body lines
        // are added afterwards through appendBody with that tb_no_.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.RN);
        EntityOne.open(handle, PurReceiptHEntity.class, tbNo)
                .isPresentThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo))
                .orElseInsert(item -> {
                    item.setTb_no_(tbNo);
                    item.setTb_date_(new FastDate());
                    item.setSup_code_(headIn.getString("sup_code_"));
                    item.setStatus_(0);
                    item.setFinal_(false);
                    item.setRemark_("");
                });
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }

    /**
     * 查询采购暂收单分箱数据维护，未分箱的单身自动生成分箱明细
     *
     * @param headIn
     * @return
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet searchProdayDetail(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        // stopRun throws when its condition is true; here that is an empty document number.
        DataValidateException.stopRun("单据编号不允许为空！", "".equals(tbNo));

        // 启用批号管理的单身
        MysqlQuery dsB = new MysqlQuery(handle);
        // ( 此处sql结果集的顺序需与子表划分小箱的逻辑保持一致 )
        dsB.add("select b.part_code_,b.src_no_,b.src_it_,b.num_,p.BoxNum_,p.EnDesc_");
        // Selects only the lines whose part has UseLotNumber_ 1, together with the part's BoxNum_
        // (quantity per box) and English description. The order of this result decides which line
        // gets the lower box numbers.
        dsB.add("from %s b", "t_pur_receiptb");
        dsB.add("inner join %s p on b.corp_no_=p.CorpNo_ and b.part_code_=p.Code_", "PartInfo");
        dsB.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.tb_no_", tbNo).eq("p.UseLotNumber_", 1).build();
        dsB.openReadonly();

        // 暂收单主表
        EntityOne<PurReceiptHEntity> head = EntityOne.open(handle, PurReceiptHEntity.class, tbNo);
        // Assumes the header exists; the header is read only to get manage_no_.
        PurReceiptHEntity headEntity = head.get();
        // 分箱数据
        EntityMany<ProdayDetailEntity> many = EntityMany.open(handle, ProdayDetailEntity.class, tbNo);
        // Existing box rows are keyed as "order-line". Any line that already has at least one box
        // row is skipped below, so its boxes are generated again only after all of them are
        // deleted.
        LinkedHashMap<String, ProdayDetailEntity> map = many.map(item -> String.format("%s-%s", item.getOrdNo_(), item.getOrdIt_()));

        // The lot prefix is the header's manage_no_ when set; otherwise it is today's date as six
        // digits, yyMMdd.
        String manageNo = "";
        // 批号管理编码，若存在则使用，不存在则生成
        if (!Utils.isEmpty(headEntity.getManage_no_())) {
            manageNo = headEntity.getManage_no_();
        } else {
            manageNo = new Datetime().format("yyMMdd");
        }

        // 查询当前最大箱号
        MysqlQuery max = new MysqlQuery(handle);
        // Finds the highest BoxNo_ among today's rows (AppDate_ prefix) whose LotNo_ starts with
        // the prefix. Backslashes and quotes in the prefix are doubled because the value is
        // written into the SQL text. setMaximum(1) keeps only the top row.
        max.add("select BoxNo_ from %s", "t_proday_detail");
        max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'",
                handle.getCorpNo(), new FastDate(), manageNo.replace("\\", "\\\\").replace("'", "''"));
        max.add("order by BoxNo_ desc");
        max.setMaximum(1);
        max.open();

        // Box numbering continues from the highest number found, or from 0 when there is none. A
        // BoxNo_ that is not numeric makes Integer.parseInt throw.
        int lastNo = max.eof() ? 0 : Integer.parseInt(max.getString("BoxNo_"));
        // Box numbers are padded by prefixing "000" and keeping the last three characters: 7 gives
        // "007", 42 gives "042", and 1234 gives "234".
        String no = "000";
        while (dsB.fetch()) {
            // The map key is built from src_no_, so a line without a source order cannot be
            // matched or numbered.
            if (Utils.isEmpty(dsB.getString("src_no_"))) {
                throw new DataValidateException(String.format("采购暂收单%s存在采购单号为空的单身！", tbNo));
            }

            String srcNo = dsB.getString("src_no_");
            int srcIt = dsB.getInt("src_it_");
            String key = String.format("%s-%s", srcNo, srcIt);
            if (!map.containsKey(key)) {
                // A BoxNum_ of 0 would make the division below meaningless, so generation stops.
                if (dsB.getDouble("BoxNum_") == 0) {
                    throw new DataValidateException(String.format("商品 %s 的装箱数为0，无法分箱！", dsB.getString("part_code_")));
                }
                // 分箱数
                int size = (int) (dsB.getDouble("num_") / dsB.getDouble("BoxNum_"));
                // 是否有零散的商品
                double remainder = Utils.roundTo(dsB.getDouble("num_") % dsB.getDouble("BoxNum_"), -2);
                // Full boxes come from the integer part of num_ / BoxNum_, and a rounded non-zero
                // remainder adds one more box. For num_ 25 and BoxNum_ 10 that is 2 + 1 = 3 boxes
                // holding 10, 10 and 5. For num_ 20 it is 2 boxes and no partial box.
                if (remainder > 0) {
                    size++;
                }
                for (int i = 1; i <= size; i++) {
                    ProdayDetailEntity entity = new ProdayDetailEntity();
                    entity.setTBNo_(tbNo);
                    entity.setPartCode_(dsB.getString("part_code_"));
                    entity.setEnDesc_(dsB.getString("EnDesc_"));
                    entity.setOrdNo_(dsB.getString("src_no_"));
                    entity.setOrdIt_(dsB.getInt("src_it_"));
                    lastNo++;
                    String newBoxNo = no + lastNo;
                    entity.setBoxNo_(newBoxNo.substring(newBoxNo.length() - 3));
                    // Each lot number is the prefix followed by the three-digit box number.
                    entity.setLotNo_(manageNo + entity.getBoxNo_());
                    // 如果是最后一个的话,判断有无零散的商品
                    if (i == size && remainder > 0) {
                        entity.setNum_(remainder);
                    } else {
                        entity.setNum_(dsB.getDouble("BoxNum_"));
                    }
                    // Each generated box is written at once. This method opens no transaction of
                    // its own.
                    many.post(entity);
                }
            }
        }

        // 返回分箱明细
        MysqlQuery query = new MysqlQuery(handle);
        // Returns every box row of the receipt, with part description and spec from PartInfo,
        // sorted by part and then box number.
        query.add("select d.UID_,d.PartCode_,d.TBNo_,d.OrdNo_,d.OrdIt_,d.BoxNo_,d.LotNo_,d.Num_,d.RC_,d.FK_,d.FAW_,");
        query.add("d.JTS_,p.Desc_,p.Spec_,d.EnDesc_,d.GrossWeight_,d.NetWeight_,d.Remark_,");
        query.add("OrdNo_,OrdIt_ from %s d", "t_proday_detail");
        query.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        query.addWhere().eq("d.CorpNo_", handle.getCorpNo()).eq("d.TBNo_", tbNo).build();
        query.add("order by d.PartCode_,d.BoxNo_");
        query.open();
        return query.setState(1).disableStorage();
    }

    /**
     * 删除分箱明细
     *
     * @param headIn
     * @return
     */
    @DataValidate(value = "UID_", name = "记录号")
    public DataSet deleteProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException, DataException {
        // 启动事务
        try (Transaction tx = new Transaction(handle)) {
            // The box row is located by UID_, and its receipt's status is read with a direct
            // query.
            String uid = headIn.getString("UID_");
            EntityOne<ProdayDetailEntity> one = EntityOne.open(handle, ProdayDetailEntity.class,
                    where -> {
                        where.eq("UID_", uid);
                    }).isEmptyThrow(() -> new DataQueryException("记录不存在，无法删除"));
            String tbNo = one.get().getTBNo_();
            // 判断状态
            MysqlQuery mq = new MysqlQuery(handle);
            mq.add("select status_ from %s", "t_pur_receipth");
            mq.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
            mq.openReadonly();

            // The eof check comes first, so status_ is read only when the header row exists.
            // Deleting is allowed only while the receipt is draft or submitted.
            DataValidateException.stopRun(String.format("采购暂收单 %s 不存在！", tbNo), mq.eof());
            DataValidateException.stopRun(String.format("采购暂收单 %s 已生效！,不允许删除数据", tbNo),
                    mq.getInt("status_") == 1);
            DataValidateException.stopRun(String.format("采购暂收单 %s 已作废！,不允许删除数据", tbNo),
                    mq.getInt("status_") == -1);
            one.delete();

            // After the delete, the body line quantities are re-summed from the remaining boxes.
            updateBody(handle, tbNo);

            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 保存采购暂收单分箱数据维护明细
     *
     * @param dataIn
     * @return
     * @throws DataException
     * @throws TBNoNotFindException
     * @throws WorkingException
     */
    public DataSet saveProdayDetail(IHandle handle, DataSet dataIn) throws DataException, TBNoNotFindException, WorkingException {
        // 启动事务
        try (Transaction tx = new Transaction(handle)) {
            // The head row carries the receipt number; each data row is one box row, identified by
            // UID_.
            String tbNo = dataIn.head().getString("TBNo_");
            DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));

            DataRow dataRow = new DataRow();
            EntityOne<PurReceiptHEntity> entity = EntityOne.open(handle, PurReceiptHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
            dataRow = entity.dataSet().current();

            // Effective and voided receipts reject all box edits, as deleteProdayDetail does.
            DataValidateException.stopRun(String.format("采购收料单 %s 已生效！,不允许修改数据", tbNo),
                    dataRow.getInt("status_") == 1);
            DataValidateException.stopRun(String.format("采购收料单 %s 已作废！,不允许修改数据", tbNo),
                    dataRow.getInt("status_") == -1);

            while (dataIn.fetch()) {

                String uid = dataIn.getString("UID_");
                // 实际产编
                String realityPartCode = dataIn.getString("RealityPartCode_");
                // 分箱数据表
                EntityOne<ProdayDetailEntity> entityOne = EntityOne.open(handle, ProdayDetailEntity.class, where -> {
                    where.eq("UID_", uid);
                }).isEmptyThrow(() -> new DataQueryException("分箱数据维护明细不存在！无法修改！"));

                // CompensateNum_ may be blank; any other value must be numeric.
                DataValidateException.stopRun("【补偿数量】只能是数值类型",
                        !Utils.isEmpty(dataIn.getString("CompensateNum_")) && Utils.isNotNumeric(dataIn.getString("CompensateNum_")));
                // 默认取页面的英文描述（用户可编辑英文描述）
                String EnDesc = dataIn.getString("EnDesc_");
                // 若前端参数不为空，说明使用了用户页面选择的实际产编
                if (!Utils.isEmpty(realityPartCode)) {
                    // 查询实际产编的商品信息
                    EntityOne<PartinfoEntity> entityPart = EntityOne.open(handle, PartinfoEntity.class, realityPartCode).
                            isEmptyThrow(() -> new DataQueryException(String.format("实际产品 %s 不存在", dataIn.getString("RealityPartCode_Name_"))));
                    // 分箱数据表中的商品实际产编与页面传入的值不一致，则说明用户修改了实际产编，此时需要将英文描述设置为实际产编的英文描述
                    if (Utils.isEmpty(entityOne.get().getRealityPartCode_())
                            || !entityOne.get().getRealityPartCode_().equals(realityPartCode)) {
                        // The page's English description is kept unless a real part code is chosen
                        // that differs from the stored one, or none was stored yet. Stored "A"
                        // with page "B" takes part B's description; page "A" keeps the page text.
                        EnDesc = entityPart.get().getEnDesc_();
                    }
                }
                // A copy is needed because EnDesc is reassigned above, and a lambda can only
                // capture an effectively final local.
                String enDesc1 = EnDesc;
                // 其他字段修改
                entityOne.update(item -> {
                    // These fields, along with LotNo_ below, are overwritten on every save,
                    // including with empty input values.
                    item.setRC_(dataIn.getString("RC_"));
                    item.setFK_(dataIn.getString("FK_"));
                    item.setFAW_(dataIn.getString("FAW_"));
                    item.setJTS_(dataIn.getString("JTS_").trim());
                    item.setNum_(dataIn.getDouble("Num_"));
                    item.setGrossWeight_(dataIn.getDouble("GrossWeight_"));
                    item.setNetWeight_(dataIn.getDouble("NetWeight_"));
                    item.setRemark_(dataIn.getString("Remark_"));
                    item.setCompensateNum_(dataIn.getDouble("CompensateNum_"));
                    item.setEnDesc_(enDesc1);
                    // 如果页面传入的实际产编为空，则说明用户没有选择实际产编，清空实际产编
                    if (Utils.isEmpty(dataIn.getString("RealityPartCode_Name_"))) {
                        item.setRealityPartCode_("");
                    } else {
                        item.setRealityPartCode_(dataIn.getString("RealityPartCode_"));
                    }
                    // 判断参数是否存在，存在则进行赋值
                    if (dataIn.current().hasValue("QCNo_")) {
                        item.setQCNo_(dataIn.getString("QCNo_"));
                    }
                    if (dataIn.current().hasValue("Cause_")) {
                        item.setCause_(dataIn.getString("Cause_"));
                    }
                    if (dataIn.current().hasValue("Balance_")) {
                        item.setBalance_(dataIn.getDouble("Balance_"));
                    }
                    if (dataIn.current().hasValue("Worker_")) {
                        item.setWorker_(dataIn.getString("Worker_"));
                    }
                    item.setLotNo_(dataIn.getString("LotNo_"));

                });
            }

            // Body quantities are re-summed once, after all rows are saved and inside the same
            // transaction.
            updateBody(handle, tbNo);

            tx.commit();
            return new DataSet().setState(1);
        }
    }

    // 按分箱明细汇总数量回写暂收单身
    private void updateBody(IHandle handle, String tbNo) throws DataValidateException {
        // Sums box quantities per order number and line for this receipt. Each body line with
        // matching src_no_ and src_it_ has num_ replaced by the total, so boxes of 10, 10 and 5
        // set num_ to 25. Lines without boxes keep their num_.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select OrdNo_,OrdIt_,PartCode_,sum(Num_) as Num_ from %s", "t_proday_detail");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        ds.add("group by OrdNo_,OrdIt_");
        ds.open();

        EntityMany<PurReceiptBEntity> many = EntityMany.open(handle, PurReceiptBEntity.class, tbNo);
        for (PurReceiptBEntity entity : many) {
            if (ds.locate("OrdNo_;OrdIt_", entity.getSrc_no_(), entity.getSrc_it_())) {
                entity.setNum_(ds.getDouble("Num_"));
                many.post(entity);
            }
        }
    }

    /**
     * 复制分箱明细
     *
     * @param headIn
     * @return
     */
    @DataValidate(value = "UID_", name = "记录号")
    public DataSet copyProdayDetail(IHandle handle, DataRow headIn) throws DataException {
        // 启动事务
        try (Transaction tx = new Transaction(handle)) {
            // Duplicates one box row under a new box and lot number, then re-sums the body line,
            // so its num_ grows by the copied quantity.
            String uid = headIn.getString("UID_");
            EntityOne<ProdayDetailEntity> one = EntityOne.open(handle, ProdayDetailEntity.class,
                    where -> {
                        where.eq("UID_", uid);
                    }).isEmptyThrow(() -> new DataQueryException("记录不存在，无法复制"));
            ProdayDetailEntity prodayDetailEntity = one.get();
            String tbNo = prodayDetailEntity.getTBNo_();

            String manageNo = "";
            // 判断暂收单是否已生效，生效则不允许复制
            EntityOne<PurReceiptHEntity> head = EntityOne.open(handle, PurReceiptHEntity.class, tbNo);
            PurReceiptHEntity headEntity = head.get();
            // Only an effective receipt blocks copying here.
            if (headEntity.getStatus_() == 1) {
                throw new DataValidateException("进货单已生效，不允许复制，请重新进入此页面！");
            }
            // 批号管理编码，若存在则使用，不存在则生成
            if (!Utils.isEmpty(headEntity.getManage_no_())) {
                manageNo = headEntity.getManage_no_();
            } else {
                manageNo = new Datetime().format("yyMMdd");
            }

            // 查询当前最大箱号
            MysqlQuery max = new MysqlQuery(handle);
            // Unlike searchProdayDetail, this lookup takes today's highest BoxNo_ for the
            // corporation without filtering on the lot prefix. The copy gets that number plus 1,
            // or 1 when today has no rows: a highest "041" yields "042".
            max.add("select BoxNo_ from %s", "t_proday_detail");
            max.add("where CorpNo_='%s' and AppDate_ like '%s%%'", handle.getCorpNo(), new FastDate());
            max.add("order by BoxNo_ desc");
            max.setMaximum(1);
            max.open();

            EntityMany<ProdayDetailEntity> many = EntityMany.open(handle, ProdayDetailEntity.class, tbNo);
            int lastNo = max.eof() ? 1 : Integer.parseInt(max.getString("BoxNo_")) + 1;
            String no = "000";

            ProdayDetailEntity entity = prodayDetailEntity;

            // The loaded entity itself is reused. Clearing its UID_ lets post store it as a
            // separate record, carrying all other fields of the original.
            entity.setUID_(null);
            String newBoxNo = no + lastNo;
            String lotNo = "";
            entity.setBoxNo_(newBoxNo.substring(newBoxNo.length() - 3));
            lotNo = manageNo + entity.getBoxNo_();
            entity.setLotNo_(lotNo);
            many.post(entity);

            updateBody(handle, tbNo);

            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 按供应商查询未导入其它单据的暂收单身
     *
     * @param headIn
     * @return
     */
    @DataValidates({
            // Lists receipt lines for one supplier and date range that are not yet taken by
            // another document (do_no_ null or empty). Each row's num_ is replaced by the
            // quality-checked pass quantity.
            @DataValidate(value = "sup_code_", name = "供应商代码"),
            @DataValidate(value = "start_date_", name = "起始日期"),
            @DataValidate(value = "end_date_", name = "截止日期")
    })
    public DataSet searchBySup(IHandle handle, DataRow headIn) {
        // 条件查询
        Set<PurReceiptHEntity> headSet = EntityQuery.findMany(handle, PurReceiptHEntity.class, where -> {
            // 设置日期
            where.between("tb_date_", headIn.getDatetime("start_date_").toDayStart(), headIn.getDatetime("end_date_").toDayEnd());
            // 供应商
            where.eq("sup_code_", headIn.getString("sup_code_"));
            // 查询状态
            if (headIn.hasValue("status_")) {
                where.eq("status_", headIn.getInt("status_"));
            }
        });
        // Headers are keyed by receipt number so each line can pick up its header's date and
        // manage_no_. An empty header set returns an empty result early.
        Map<String, PurReceiptHEntity> map = headSet.stream().collect(Collectors.toMap(PurReceiptHEntity::getTb_no_, item -> item));

        DataSet dataOut = new DataSet();
        if (Utils.isEmpty(map)) {
            return dataOut.setOk();
        }

        // 条件查询（do_no_为空，即未导入其它单据）
        Set<PurReceiptBEntity> bodySet = EntityQuery.findMany(handle, PurReceiptBEntity.class, where -> {
            // 查询条件
            where.in("tb_no_", map.keySet());
            where.AND().or().isNull("do_no_",true).eq("do_no_","");

            // src_no_ is an optional partial match. search_text_ matches any of description, spec
            // or source order number.
            if (headIn.hasValue("src_no_")) {
                where.like("src_no_", headIn.getString("src_no_"), SqlWhere.LinkOptionEnum.All);
            }

            if (headIn.hasValue("search_text_")) {
                where.AND().or().like("desc_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All)
                        .like("spec_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All)
                        .like("src_no_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All);
            }
        });

        // Both caches are shared across all lines. getCheckPassNum still runs one SQL query per
        // line.
        BatchCache<QCCategoryCodeEntity> categoryList = EntityQuery.findBatch(handle, QCCategoryCodeEntity.class);
        BatchCache<Purb> purList = EntityQuery.findBatch(handle, Purb.class);
        for (PurReceiptBEntity entity : bodySet) {
            dataOut.append();
            dataOut.current().loadFromEntity(entity);
            // 单头信息
            PurReceiptHEntity headEntity = map.get(entity.getTb_no_());
            dataOut.setValue("tb_date_", headEntity.getTb_date_());
            dataOut.setValue("src_it_", String.format("%s-%s",entity.getSrc_no_(),entity.getSrc_it_()));
            dataOut.setValue("manage_no_", headEntity.getManage_no_());
            dataOut.setValue("num_", getCheckPassNum(handle,entity,categoryList,purList));
        }
        return dataOut.setOk();
    }

    /**
     * Sums pass_num_ from status-1 QC register rows whose source is this receipt line. When the
     * row's category uses the AQL standard, the purchase order line quantity is returned instead.
     * When no order line is found, the summed value stays.
     */
    private double getCheckPassNum(IHandle handle,PurReceiptBEntity entity,BatchCache<QCCategoryCodeEntity> categoryList,
                                 BatchCache<Purb> purList) {
        // 获取合格数量
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select category_code_,sum(pass_num_) as num_ from %s", "qc_check_registerh");
        SqlWhere where = ds.addWhere();
        where.eq("corp_no_",handle.getCorpNo());
        where.eq("src_no_",entity.getTb_no_());
        where.eq("src_it_",entity.getIt_());
        where.eq("status_",1);
        where.build();
        ds.openReadonly();
        // The aggregate query returns a single row, and category_code_ is read from that same row.
        double num = ds.getDouble("num_");
        // AQL标准取采购数量
        if (ds.current().hasValue("category_code_")) {
            String categoryCode = ds.getString("category_code_");
            Optional<QCCategoryCodeEntity> optional = categoryList.get(categoryCode);
            if (optional.isPresent() && optional.get().getStandard_() == QCCategoryCodeEntity.QCCategoryCodeStandard.AQL) {
                String srcNo = entity.getSrc_no_();
                Integer srcIt = entity.getSrc_it_();
                Optional<Purb> purOption = purList.get(srcNo, String.valueOf(srcIt));
                if (purOption.isPresent()) {
                    num = purOption.get().getNum_();
                }
            }
        }
        return num;
    }

    /**
     * Builds the import row for one receipt line into another document. It verifies the header and
     * line, then takes the order-line data from Search_DAToAA. NotFNum becomes the pass quantity;
     * SpareNum_ equals it only when the line has spare_num_ above 0, otherwise 0; OriAmount_ is
     * pass quantity times OriUP_, so 40 at 2.5 gives 100.
     */
    @DataValidates({
            @DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "it_", name = "单序")
    })
    public DataSet searchRNToAB(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        Optional<PurReceiptHEntity> optional = EntityQuery.findOne(handle, PurReceiptHEntity.class, tbNo);
        if (optional.isEmpty()) {
            throw new DataQueryException("找不到单据编号：%s", tbNo);
        }
        String it = headIn.getString("it_");
        Optional<PurReceiptBEntity> bodyOptional = EntityQuery.findOne(handle, PurReceiptBEntity.class, tbNo, it);
        if (bodyOptional.isEmpty()) {
            throw new DataQueryException("找不到单据编号：%s-%s", tbNo, it);
        }
        PurReceiptHEntity headEntity = optional.get();
        PurReceiptBEntity bodyEntity = bodyOptional.get();
        String supCode = headEntity.getSup_code_();
        String partCode = bodyEntity.getPart_code_();
        String daNo = bodyEntity.getSrc_no_();
        Integer daIt = bodyEntity.getSrc_it_();
        // 在AA的暂收库存基础上，增加进货数量的返回
        ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(handle,
                DataRow.of("SupCode_", supCode, "TBNo_", daNo, "It_", daIt, "PartCode_", partCode));
        DataSet dataOut = svr.dataOut();
        BatchCache<QCCategoryCodeEntity> categoryList = EntityQuery.findBatch(handle, QCCategoryCodeEntity.class);
        BatchCache<Purb> purList = EntityQuery.findBatch(handle, Purb.class);
        // For the one corporation number written here, the pass quantity is the line's stored
        // pass_num_ (set by modifyCheck). For all others it comes from the QC registers.
        double passNum = "231185".equals(handle.getCorpNo()) ? bodyEntity.getPass_num_() : getCheckPassNum(handle, bodyEntity, categoryList, purList);
        dataOut.setValue("NotFNum", passNum);
        dataOut.setValue("SpareNum_", bodyEntity.getSpare_num_() > 0 ? passNum : 0);
        dataOut.setValue("OriAmount_", passNum * dataOut.getDouble("OriUP_"));
        return dataOut.setOk();
    }

    /**
     * 采购暂收单导入分箱明细
     *
     * @param dataIn
     * @return
     */
    @DataValidate(value = "TBNo_", name = "进货单号")
    public boolean appendProdayDetail(IHandle handle, DataSet dataIn) {
        // TBNo_ names the target document. Each data row names a receipt line by tb_no_ and it_,
        // whose do_no_ is set to the target, which blocks updateStatus0 on that receipt.
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        EntityMany<ProdayDetailEntity> many = EntityMany.open(handle, ProdayDetailEntity.class, tbNo);
        // Existing box rows of the target are loaded once. An order line already present there is
        // not copied again.
        SqlQuery dataSet = many.dataSet();
        ArrayList<ProdayDetailEntity> list = new ArrayList<>();
        // 启动事务
        try (Transaction tx = new Transaction(handle)) {
            while (dataIn.fetch()) {
                // 查询采购暂收单直接导入分箱数据表（只导启用批号管理的）
                String rnNo = dataIn.getString("tb_no_");
                String rnNoIt = dataIn.getString("it_");

                EntityOne<PurReceiptBEntity> one = EntityOne.open(handle, PurReceiptBEntity.class, rnNo, rnNoIt);
                one.update(item -> item.setDo_no_(tbNo));

                // For parts using lot numbers, the receipt's box rows for that part and order line
                // are collected for copying.
                PurReceiptBEntity bodyEntity = one.get();
                // 是否启用批号管理
                if (isUseLotNo(handle, bodyEntity.getPart_code_())) {
                    // 判断分箱明细表是否存在该订单
                    if (!dataSet.locate("OrdNo_;OrdIt_", bodyEntity.getSrc_no_(), bodyEntity.getSrc_it_())) {
                        // 查询分箱数据表，若存在则导入
                        Set<ProdayDetailEntity> prodayDetailSet = EntityQuery.findMany(handle, ProdayDetailEntity.class, where -> {
                            where.eq("TBNo_", rnNo)
                                    .eq("PartCode_", bodyEntity.getPart_code_())
                                    .eq("OrdNo_", bodyEntity.getSrc_no_())
                                    .eq("OrdIt_", bodyEntity.getSrc_it_());
                        });
                        for (ProdayDetailEntity entity : prodayDetailSet) {
                            // Clearing UID_ and switching TBNo_ turns each collected row into a
                            // new box row of the target document.
                            entity.setUID_(null);
                            entity.setTBNo_(tbNo);
                            list.add(entity);
                        }
                    }
                }
            }
            // All collected rows are inserted in one call before the commit.
            if (!Utils.isEmpty(list)) {
                many.insert(list);
            }
            tx.commit();
        }
        return true;
    }

    /**
     * A part code with no PartinfoEntity row counts as not using lot numbers.
     */
    private boolean isUseLotNo(IHandle handle,String partCode) {
        Optional<PartinfoEntity> optional = EntityQuery.findOne(handle, PartinfoEntity.class, partCode);
        if (optional.isEmpty()) {
            return false;
        }
        return optional.get().getUseLotNumber_();
    }

    /**
     * 进货单删除后清除暂收单身的导入单号
     *
     * @param headIn
     * @return
     */
    @DataValidates({
            // Called when a target document is deleted. Lines that point to that document and to
            // the given order line get do_no_ cleared, which allows updateStatus0 and searchBySup
            // to see them again.
            @DataValidate(value = "TBNo_", name = "单据编号"),
            @DataValidate(value = "PurNo_", name = "采购单号"),
            @DataValidate(value = "PurIt_", name = "采购单序")
    })
    public boolean updateBodyByABDelete(IHandle handle, DataRow headIn) {
        // 1、获取参数
        String tbNo = headIn.getString("TBNo_");
        String purNo = headIn.getString("PurNo_");
        String purIt = headIn.getString("PurIt_");

        // 2、子表条件查询
        EntityMany.open(handle, PurReceiptBEntity.class, where -> {
                    where.eq("src_no_", purNo).eq("src_it_", purIt).eq("do_no_", tbNo);
                })
                .updateAll(item -> item.setDo_no_(null));

        return true;
    }

    /**
     * Returns one body line as the head of the result; a missing line raises DataQueryException.
     */
    @DataValidates({
            @DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "it_", name = "单序")
    })
    public DataSet downloadBody(IHandle handle, DataRow headIn) throws DataException {
        // 单号
        String tbNo = headIn.getString("tb_no_");
        String it = headIn.getString("it_");
        // 暂收单
        Optional<PurReceiptBEntity> optional = EntityQuery.findOne(handle, PurReceiptBEntity.class, tbNo, it);
        if (optional.isEmpty()) {
            throw new DataQueryException("找不到单据编号：%s", tbNo);
        }
        PurReceiptBEntity entity = optional.get();
        DataSet dataOut = new DataSet();
        dataOut.head().loadFromEntity(entity);
        return dataOut.setOk();
    }

    /**
     * Stores the pass and fail quantities and the reason on one body line. pass_num_ is what
     * searchRNToAB reads for the corporation special-cased there.
     */
    @DataValidates({
            @DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "it_", name = "单序")
    })
    public boolean modifyCheck(IHandle handle, DataRow headIn) throws DataException {
        // 单号
        String tbNo = headIn.getString("tb_no_");
        String it = headIn.getString("it_");
        // 暂收单
        EntityOne.open(handle, PurReceiptBEntity.class, tbNo, it)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s-%s", tbNo, it))
                .update(item -> {
                    item.setPass_num_(headIn.getDouble("pass_num_"));
                    item.setFail_num_(headIn.getDouble("fail_num_"));
                    item.setReason_(headIn.getString("reason_"));
                });
        return true;
    }

    /**
     * 撤销提交审核事件采购暂收单主表状态为“草稿”
     *
     * @param headIn
     * @return
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean updateFlowH_B(IHandle handle, DataRow headIn) throws DataException {
        // 单据编号
        String tbNo = headIn.getString("tb_no_");

        // The workflow record is updated before the status check below. The header then goes back
        // to draft unless it is already effective.
        WorkflowConfig.updateFlowH_B(handle, tbNo);

        // 判断主单状态是否为生效，生效则不允许撤销
        EntityOne<PurReceiptHEntity> one = EntityOne.open(handle, PurReceiptHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
        PurReceiptHEntity entity = one.get();
        if (entity.getStatus_() == 1) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        }
        one.update(item -> item.setStatus_(0));
        return true;
    }


    /**
     * Passes this class to ServiceSign.buildSourceCode when run on its own.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTranRN.class);
    }

}
