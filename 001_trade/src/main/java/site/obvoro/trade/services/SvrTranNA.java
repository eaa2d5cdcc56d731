/*
 * Manages a batch purchase request document, whose header lives in tran_na_h and whose body lines
 * each point to one work-order line in OrdB by mk_no_ and mk_it_. append creates a header with a
 * generated number in state 未生效. save edits the header while it is not final, and appendBody and
 * deleteBody maintain the lines. update_status moves the document to 未生效, 已生效 or 已作废 inside one
 * transaction. search lists headers, download returns one header with its joined lines, and
 * selectMK offers order lines that could still be added to a given document.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.PartAssemblyHEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.entity.TranNaBEntity;
import site.obvoro.common.trade.entity.TranNaHEntity;

@Component
public class SvrTranNA implements IService {

    /**
     * Passes this class to ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTranNA.class);
    }

    /**
     * Lists headers of the caller's corporation dated between TBDate_From and TBDate_To. A status_
     * of -2 keeps every status except 已作废, and any other status_ value must match exactly. After
     * opening, each row gets display-only columns: CheckRecord, srcCodeName, update_name and
     * create_name.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select corp_no_,tb_no_,tb_date_,manage_no_,mode_,remark_,final_,finish_,");
        query.add("status_,update_user_,update_date_,create_user_,create_date_");
        query.add("from %s", "tran_na_h");

        // 追加筛选条件 where
        SqlWhere where = query.addWhere(headIn);
        where.eq("corp_no_", handle.getCorpNo()).between("tb_date_", headIn.getFastDate("TBDate_From"),
                headIn.getFastDate("TBDate_To"));

        // 再适配单据状态
        if (headIn.hasValue("status_")) {
            // 检索全部有效件
            if (headIn.getInt("status_") == Integer.parseInt("-2")) {
                where.neq("status_", TBStatusEnum.已作废.ordinal());
            } else {
                where.eq("status_", headIn.getInt("status_"));
            }
        }

        // 最后适配搜索内容
        SqlWhere whereSearch = where.AND();
        // The three LIKE tests are joined by OR on the sub-clause taken from where.AND(), and only
        // when SearchText_ has a value; the text is trimmed first.
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_").trim();
            whereSearch.like("manage_no_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("remark_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("tb_no_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();

        // The row limit is set only when MaxRecord_ is supplied.
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }

        // The setValue calls in the loop below write only into the rows this query returns.
        query.openReadonly();

        // 遍历获取检核记录
        var partAssembly = EntityQuery.findBatch(handle, PartAssemblyHEntity.class);
        // PartAssemblyHEntity rows are loaded once before the loop as a batch, so each row looks
        // up its assembly name from memory.
        while (query.fetch()) {
            // 获取检核记录
            if (query.getInt("status_") == TBStatusEnum.已送签.ordinal()) {
                String tbNo = query.getString("tb_no_");
                // Only documents in state 已送签 ask the workflow service for their audit record. A
                // failed call stops the whole search with that service's message.
                ServiceSign svr = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle, DataRow.of("TBNo_", tbNo));
                DataValidateException.stopRun(svr.message(), svr.isFail());
                String result = svr.dataOut().head().getString("result");
                // Each <br> in the audit text becomes &nbsp;, so the returned CheckRecord holds no
                // line breaks.
                query.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }

            // 获取物料组件名称
            var assembly = partAssembly.get(query.getString("src_code_"));
            // srcCodeName is set only when a matching assembly is found; otherwise the column
            // stays unset for that row.
            if (assembly.isPresent()) {
                query.setValue("srcCodeName", assembly.get().getName_());
            }

            // User codes are turned into display names through the UserList cache, for both the
            // last editor and the creator.
            query.setValue("update_name", UserList.getName(query.getString("update_user_")));
            query.setValue("create_name", UserList.getName(query.getString("create_user_")));
        }

        return query.setOk();
    }

    /**
     * Generates the next NA number, then inserts a header dated today in state 未生效 with final_
     * false. If a header with that number already exists, it throws instead of overwriting it.
     * Only tb_no_ is returned to the caller.
     */
    public DataSet append(IHandle handle, DataRow headIn) throws DataQueryException {
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.NA);
        EntityOne.open(handle, TranNaHEntity.class, tbNo).isPresentThrow(
                () -> new DataQueryException("批次申购单号已存在，请重新尝试新增")).orElseInsert(item -> {
                    item.setTb_date_(new FastDate());
                    item.setTb_no_(tbNo);
                    item.setStatus_(TBStatusEnum.未生效);
                    item.setFinal_(false);
                });

        DataSet dataOut = new DataSet();
        dataOut.head().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }

    @DataValidate(value = "tb_no_", message = "批次申购单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataQueryException {

        String tbNo = headIn.getString("tb_no_");
        // The header row comes from a storage-disabled copy, so the name columns added below never
        // reach the table.
        DataRow dsH = EntityOne.open(handle, TranNaHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("批次申购单 %s 不存在！", tbNo)).dataSet().disableStorage()
                .current();
        dsH.setValue("update_name_", UserList.getName(dsH.getString("update_user_")));
        dsH.setValue("create_name_", UserList.getName(dsH.getString("create_user_")));

        // Body lines are joined to their work-order line and that line's part. Because both joins
        // are inner joins, a line whose order line or PartInfo row is missing is left out of the
        // result.
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.tb_no_,b.it_,b.mk_no_,b.mk_it_,b.final_,db.PartCode_,");
        dsB.add("db.Unit_,db.Num_,db.TBNo_ as ordNo,db.It_ as ordIt,db.OutDate_,");
        dsB.add("pi.Volume_,pi.Weight_,pi.EnDesc_,pi.EnSpec_,pi.Desc_,pi.Spec_");
        dsB.add("from %s b", "tran_na_b");
        dsB.add("inner join  %s db on b.corp_no_=db.CorpNo_ and b.mk_no_=db.TBNo_ and b.mk_it_=db.It_",
                "OrdB");
        dsB.add("inner join %s pi on pi.CorpNo_=db.CorpNo_ and pi.Code_=db.PartCode_",
                "PartInfo");
        dsB.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.tb_no_", tbNo).build();
        dsB.open();
        // The header fields, including the two resolved names, travel in the head of the returned
        // line dataset.
        dsB.head().copyValues(dsH);
        return dsB.setOk().disableStorage();
    }

    /**
     * Saves only the header: tb_no_ must be present, the header must exist, and its final_ must be
     * false.
     */
    public DataSet save(IHandle handle, DataSet dataIn) throws DataException {
        DataRow head = dataIn.head();
        String tbNo = head.getString("tb_no_");
        DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));
        DataSet dataOut = new DataSet();

        // 获取表头实体
        EntityOne<TranNaHEntity> oneH = EntityOne.open(handle, TranNaHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号%s", tbNo));
        DataValidateException.stopRun("单据已生效！保存失败！", oneH.get().getFinal_());

        // 更新到表头数据
        FieldDefs fields = oneH.dataSet().fields();
        // Copying through the header's own field definitions keeps any extra keys in the input
        // head out of the entity. The entity is then bound to oneH so post writes back to the same
        // record.
        DataRow drH = new DataRow(fields);
        drH.copyValues(head, fields);
        TranNaHEntity entityH = drH.asEntity(TranNaHEntity.class);
        entityH.setEntityHome(oneH);
        // A UID_ of 0 is passed on as null; any other UID_ is kept as given.
        entityH.setUID_(entityH.getUID_() == 0 ? null : entityH.getUID_());
        oneH.post(entityH);
        // The result head echoes the header values exactly as they were posted.
        dataOut.head().copyValues(drH);

        // 回传单身数据
        if (!dataIn.eof()) {
            dataOut.appendDataSet(dataIn);
        }
        return dataOut.setOk();
    }

    @DataValidates({
            @DataValidate(value = "tb_no_", message = "批次申购单号不允许为空！"),
            @DataValidate(value = "status_", message = "单据状态不允许为空！"),})
    public DataSet update_status(IHandle handle, DataRow headIn) throws DataException, ServiceException {
        String tbNo = headIn.getString("tb_no_");
        var status = headIn.getEnum("status_", TBStatusEnum.class);

        try (Transaction tx = new Transaction(handle)) {
            DataSet result;
            switch (status) {
                case 未生效:
                    result = this.updateStatus0(handle, tbNo);
                    break;
                case 已生效:
                    result = this.updateStatus1(handle, tbNo);
                    break;
                case 已作废:
                    result = this.updateStatus3(handle, tbNo);
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected value: " + status);
            }
            if (result.state() == 1) {
                tx.commit();
            }
            return result;
        }
    }

    /** 取消单据动作 */
    private DataSet updateStatus0(IHandle handle, String tbNo) throws DataException {
        // Reverting needs cancel permission on make.purchase.manage. Headers already 未生效 or 已作废
        // are refused, so only other states, for example 已生效, are set back to 未生效 with final_
        // false.
        PassportRecord ps = new PassportRecord(handle, "make.purchase.manage");
        DataValidateException.stopRun("您没有批次申购单撤销权限，不允许撤销！", !ps.isCancel());

        // 获取表头实体
        EntityOne<TranNaHEntity> entityH = EntityOne.open(handle, TranNaHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("批次申购单 %s 不存在！", tbNo));
        TranNaHEntity dsH = entityH.get();
        if (dsH.getStatus_() == TBStatusEnum.未生效) {
            throw new DataValidateException("不可以重复撤销单据！");
        } else if (dsH.getStatus_() == TBStatusEnum.已作废) {
            throw new DataValidateException("您不可以撤销已作废单据！");
        }

        // Only the header is updated here; this helper does not touch the body lines' final_
        // flags.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.未生效);
            item.setFinal_(false);
        });

        return new DataSet().setOk();
    }

    /** 确认单据动作 */
    private DataSet updateStatus1(IHandle handle, String tbNo) throws DataException, ServiceException {
        // Confirming needs finish permission on make.purchase.manage and is refused for headers
        // already 已生效 or 已作废. It also requires at least one body line.
        PassportRecord ps = new PassportRecord(handle, "make.purchase.manage");
        DataValidateException.stopRun("您没有料品组件单生效权限，不允许生效！", !ps.isFinish());

        EntityOne<TranNaHEntity> entityH = EntityOne.open(handle, TranNaHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("批次申购单 %s 不存在！", tbNo));
        TranNaHEntity dsH = entityH.get();
        if (dsH.getStatus_() == TBStatusEnum.已生效) {
            throw new DataValidateException("不可以重复生效单据！");
        } else if (dsH.getStatus_() == TBStatusEnum.已作废) {
            throw new DataValidateException("不可以确认已作废单据！");
        }

        EntityMany<TranNaBEntity> entityB =
                EntityMany.open(handle, TranNaBEntity.class, tbNo);
        if (entityB.isEmpty()) {
            throw new DataValidateException("单身不允许为空！");
        }
        // The header becomes 已生效 with final_ true, and every body line of the document is also
        // marked final_ true in the same transaction.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已生效);
            item.setFinal_(true);
        });
        entityB.updateAll(item -> item.setFinal_(true));
        return new DataSet().setOk();
    }

    /** 作废单据动作 */
    private DataSet updateStatus3(IHandle handle, String tbNo) throws DataException {
        // Voiding needs recycle permission on make.purchase.manage and is refused for 已作废 and 已生效
        // headers. A confirmed document must therefore first be reverted through updateStatus0.
        // final_ is left as it is.
        PassportRecord ps = new PassportRecord(handle, "make.purchase.manage");
        DataValidateException.stopRun("您没有批次申购单作废权限，不允许作废！", !ps.isRecycle());
        EntityOne<TranNaHEntity> entityH = EntityOne.open(handle, TranNaHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("批次申购单 %s 不存在！", tbNo));
        TranNaHEntity dsH = entityH.get();

        if (dsH.getStatus_() == TBStatusEnum.已作废) {
            throw new DataValidateException("不可以重复作废单据！");
        } else if (dsH.getStatus_() == TBStatusEnum.已生效) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已作废);
        });

        return new DataSet().setOk();
    }

    /**
     * Removes one body line by its it_ and then renumbers the remaining lines within a single
     * transaction.
     */
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        DataValidateException.stopRun("单据编号不允许为空！", Utils.isEmpty(tbNo));
        // it_ is read before its presence is checked; the check on the next line decides whether
        // to stop.
        int it = headIn.getInt("it_");
        DataValidateException.stopRun("需要删除的序号不允许为空！", !headIn.hasValue("it_"));

        // 开启事务
        try (Transaction tx = new Transaction(handle)) {
            EntityMany<TranNaBEntity> manyB = EntityMany.open(handle, TranNaBEntity.class, tbNo);
            var map = manyB.map(TranNaBEntity::getIt_);
            // Checking the it_ against the loaded lines first lets a stale request fail with a
            // clear message instead of deleting nothing.
            DataValidateException.stopRun(String.format("单序 %d 的数据不存在，请刷新后重试！", it), !map.containsKey(it));
            manyB.deleteIf(item -> item.getIt_() == it);
            // 重置单身序号
            manyB.updateAll(item -> {
                item.setIt_(item.findRecNo());
            });
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Adds one body line per input row and rejects any work-order line already in the document.
     * The input must carry tb_no_ in its head and at least one row.
     */
    public DataSet appendBody(IHandle handle, DataSet dataIn) throws DataException {
        String tbNo = dataIn.head().getString("tb_no_");
        DataValidateException.stopRun("单据编号不允许为空！", Utils.isEmpty(tbNo));
        DataValidateException.stopRun("单身内容不允许为空！", dataIn.eof());

        // 开启事务
        try (Transaction tx = new Transaction(handle)) {
            EntityMany<TranNaBEntity> manyB = EntityMany.open(handle, TranNaBEntity.class, tbNo);
            // Existing lines are keyed as mk_no_-mk_it_, for example MK001-2. Each new row is
            // added to this map, so a duplicate inside the same input is rejected too.
            var map = manyB.map(item -> String.format("%s-%s", item.getMk_no_(), item.getMk_it_()));
            List<TranNaBEntity> list = new ArrayList<>();
            int it = manyB.stream().mapToInt(TranNaBEntity::getIt_).max().orElse(0);
            // The input is rewound so that every row is read, whatever its cursor position was
            // before.
            dataIn.first();
            while (dataIn.fetch()) {
                String key = String.format("%s-%s", dataIn.getString("mk_no_"), dataIn.getString("mk_it_"));
                if (map.containsKey(key)) {
                    throw new DataValidateException(String.format("制令 %s 已存在，添加失败", key));
                }
                // 追加到单身
                TranNaBEntity entity = manyB.newEntity();
                entity.setTb_no_(tbNo);
                entity.setIt_(++it);
                entity.setMk_no_(dataIn.getString("mk_no_"));
                entity.setMk_it_(dataIn.getInt("mk_it_"));
                list.add(entity);
                map.put(key, entity);
            }
            // All new lines are inserted together after the loop. Any duplicate throws before this
            // point, so nothing from the batch is committed.
            manyB.insert(list);
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Lists OrdB lines whose OrdH header has status_ 1 and ToMK_ 1 and whose part is a 自制件. The
     * date range on OutDate_ applies only when date_from is given.
     */
    public DataSet selectMK(IHandle handle, DataRow headIn) throws DataException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.* from %s b", "OrdB");
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        SqlWhere where = ds.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("h.status_", 1).eq("h.ToMK_", 1)
                .eq("pi.PartSource_", PartinfoEntity.PartSourceEnum.自制件.ordinal());
        if (headIn.hasValue("date_from")) {
            where.between("b.OutDate_", headIn.getFastDate("date_from"), headIn.getFastDate("date_to"));
        }
        // The trimmed search text is matched with OR against the order manage number, the line
        // remark and the order number, grouped under the AND sub-clause.
        if (headIn.hasValue("search_text_")) {
            String searchText = headIn.getString("search_text_").trim();
            where = where.AND().like("h.ManageNo_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("b.Remark_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("b.TBNo_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        if (headIn.hasValue("max_record_")) {
            ds.setMaximum(headIn.getInt("max_record_"));
        }
        ds.openReadonly();

        // The document whose lines are excluded is named by the tbNo field, not tb_no_.
        SqlQuery dataSet = EntityMany
                .open(handle, TranNaBEntity.class, headIn.getString("tbNo")).dataSet();

        DataSet dataOut = new DataSet();

        // 跳过已加入本单的制令
        while (ds.fetch()) {
            // Lines already in that document are found by matching mk_no_ and mk_it_ against the
            // order line's TBNo_ and It_, and are skipped.
            if (dataSet.locate("mk_no_;mk_it_", ds.getString("TBNo_"), ds.getString("It_"))) {
                continue;
            }
            dataOut.append();
            dataOut.setValue("mk_no_", ds.getString("TBNo_"));
            dataOut.setValue("mk_it_", ds.getString("It_"));
            dataOut.setValue("PartCode_", ds.getString("PartCode_"));
            dataOut.setValue("Desc_", ds.getString("Desc_"));
            dataOut.setValue("Spec_", ds.getString("Spec_"));
            dataOut.setValue("Unit_", ds.getString("Unit_"));
            dataOut.setValue("Num_", ds.getDouble("Num_"));
            // ordNo is taken from the order line's MKNos_ column.
            dataOut.setValue("ordNo", ds.getString("MKNos_"));
            dataOut.setValue("OutDate_", ds.getDatetime("OutDate_"));
        }

        return dataOut.setOk();
    }
}
