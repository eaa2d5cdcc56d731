/*
 * Maintains forecast orders, stored as a tranfoh head row and tranfob body rows keyed by tb_no_,
 * and derives material-demand and purchase data from them. Forms are created by append or
 * importTranFO, edited by modify or deleteBody, and moved by update_status between draft (0),
 * confirmed (1, final_ true) and voided (-1). searchMaterials expands the body through confirmed
 * BOMs and creates one t_materials row per part. updateReqNum and appendDA then work on those
 * rows: the first sets the request quantity, and the second turns it into purchase forms and marks
 * the rows converted. searchPredictiveAnalysis sets confirmed forecast totals beside order and
 * receipt totals.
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
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import com.google.common.util.concurrent.AtomicDouble;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.corp.DADefaultSupCode;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.EnableWHManage;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBStore;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.GetMrpNum;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.StockCWListEntity;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.purchase.CreatePur;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.trade.entity.TmaterialsEntity;
import site.obvoro.trade.entity.TranFOBEntity;
import site.obvoro.trade.entity.TranFOHEntity;

/**
 * Spring component that holds no fields, so every method works only from the IHandle it is given
 * (corp number, user, session) and the database.
 */
@Component
public class SvrTranFO implements IService {

    /**
     * Builds a filtered select on tranfoh for the current corp and returns the matching heads,
     * read-only, with display names added for creator and last updater.
     */
    @Description(value = "查询预测单")
    public DataSet search(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "tranfoh");
        // The corp filter is always applied, so a caller can never see another corp's forms.
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());

        // 单号
        if (headIn.hasValue("tb_no_")) {
            where.like("tb_no_", headIn.getString("tb_no_"), SqlWhere.LinkOptionEnum.All);
        }
        // 单据日期
        if (headIn.hasValue("tb_date_from")) {
            where.between("tb_date_", headIn.getFastDate("tb_date_from"),
                    headIn.getFastDate("tb_date_to"));
        }
        // 制单人
        if (ShowAllCus.isOn(handle)) {
            // With ShowAllCus on, the creator filter is optional. With it off, the list is always
            // limited to forms the current user created, and any create_user_ in the input is
            // ignored.
            if (headIn.hasValue("create_user_"))
                where.eq("create_user_", headIn.getString("create_user_"));
        } else {
            where.eq("create_user_", handle.getUserCode());
        }
        // 修改人
        if (headIn.hasValue("update_user_")) {
            where.eq("update_user_", headIn.getString("update_user_"));
        }
        // 状态
        if (headIn.hasValue("status_")) {
            // A status of -2 or lower means "every form that is not voided". For example, -2
            // becomes status_ > -1, which keeps 0 and 1, while -1 gives status_ = -1 and returns
            // only voided forms.
            if (headIn.getInt("status_") > -2)
                where.eq("status_", headIn.getInt("status_"));
            else
                where.gt("status_", -1);
        }
        // 仓别
        if (headIn.hasValue("wh_code_")) {
            where.eq("wh_code_", headIn.getString("wh_code_"));
        }
        // 不查询历史资料
        Variant hideDays = new Variant();
        // HideHistory fills hideDays when history hiding is on. For example, 30 keeps only forms
        // dated on or after today minus 30 days.
        if (HideHistory.isHideHistoryData(handle, hideDays)) {
            where.gte("tb_date_", new FastDate().inc(Datetime.DateType.Day, -hideDays.getInt()));
        }
        // 生产计划单号
        if (headIn.hasValue("manage_no_")) {
            where.like("manage_no_", headIn.getString("manage_no_"), SqlWhere.LinkOptionEnum.All);
        }

        where.build();
        // 设置最大数量
        int maxRecord = 500;
        // MaxRecord_ replaces the default cap of 500 rows.
        if (headIn.hasValue("MaxRecord_")) {
            maxRecord = headIn.getInt("MaxRecord_");
        }
        // The cap must be set before the query opens to take effect on this read.
        query.setMaximum(maxRecord);
        // 正常排序
        query.add("order by tb_no_,tb_date_");
        // The query opens read-only, so the names set in the loop below only go into the returned
        // rows.
        query.openReadonly();
        // first() resets the cursor so that the fetch loop visits every record from the start.
        query.first();
        // 重新补上 创建及修改名称
        while (query.fetch()) {
            String updateUser = query.getString("update_user_");
            String createUser = query.getString("create_user_");
            // UserList.getName turns the stored user codes into display names for the grid.
            query.setValue("update_name_", UserList.getName(updateUser));
            query.setValue("create_name_", UserList.getName(createUser));
        }
        return query.setOk();
    }

    /**
     * Loads one form by tb_no_, throwing if the head is missing. It merges the head fields into
     * the head of the body dataset and adds each part's BomLevel_ from PartInfo.
     */
    @Description(value = "查询预测单")
    @DataValidate(value = "tb_no_", name = "单号", message = "%s 不能为空")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        // The DataValidate annotation has already required tb_no_ to be non-empty before this line
        // runs.
        String tbNo = headIn.getString("tb_no_");
        // h
        DataRow head = EntityOne.open(handle, TranFOHEntity.class, new String[]{tbNo})
                .isEmptyThrow(() -> new WorkingException(String.format("没有找到预测单 %s", tbNo)))
                .dataSet().current();

        // b
        DataSet dataOut = EntityMany.open(handle, TranFOBEntity.class, new String[]{tbNo})
                .dataSet().disableStorage();

        // 合并 head 及 body
        dataOut.head().copyValues(head);
        // 补充名称
        dataOut.head().setValue("update_name_", UserList.getName(dataOut.head().getString("update_user_")))
                .setValue("create_name_", UserList.getName(dataOut.head().getString("create_user_")));
        // 代出商品bom阶次
        List<String> partCodes = dataOut.records().stream().map(item -> item.getString("part_code_")).toList();
        // The PartInfo lookup is skipped for a form with no body rows, so no IN clause is built
        // from an empty list.
        if (!partCodes.isEmpty()) {
            MysqlQuery mysqlQuery = new MysqlQuery(handle);
            // One query fetches the BOM level of every part on the body, instead of one query per
            // row.
            mysqlQuery.add("select Code_,BomLevel_ from %s", "PartInfo");
            SqlWhere where = mysqlQuery.addWhere();
            where.eq("CorpNo_", handle.getCorpNo());
            where.in("Code_", partCodes);
            where.build();
            mysqlQuery.openReadonly();
            dataOut.first();
            while (dataOut.fetch()) {
                // Copies part_code_ and status_ into PartCode_ and Status_ so that callers reading
                // the PartInfo-style names find them. PartCode_ is also the key used by the locate
                // below.
                dataOut.setValue("PartCode_", dataOut.getString("part_code_"));
                dataOut.setValue("Status_", dataOut.getString("status_"));
                // A part with no PartInfo row leaves BomLevel_ unset for that body row.
                if (mysqlQuery.locate("Code_", dataOut.getString("PartCode_"))) {
                    dataOut.setValue("BomLevel_", mysqlQuery.getString("BomLevel_"));
                }
            }
        }
        // Returns the body rows with the merged head; setOk marks the result as successful.
        return dataOut.setOk();
    }

    /**
     * Creates a new draft form in one transaction. It generates the number, inserts a head with
     * status 0 and final_ false, and inserts one body row per input row. The new number goes back
     * in the head of dataIn.
     */
    @Description(value = "新增预测单")
    public DataSet append(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        DataRow headIn = dataIn.head();
        try (Transaction tx = new Transaction(handle)) {
            // The number comes from BuildTBNo for type FO. The overload with the belonging corp
            // code is used when that code is non-empty.
            String tbNo = "";
            String corpCode = ObvoroCommon.getBelongCorpCode(handle);
            if ("".equals(corpCode))
                tbNo = BuildTBNo.CreateOfTB(handle, TBType.FO);
            else
                tbNo = BuildTBNo.CreateOfTB(handle, TBType.FO, corpCode);
            // The warehouse-control mode decides where warehouse codes come from: whcNone uses a
            // fixed literal, whcHead uses the head warehouse, and whcBody uses each row's own
            // cw_code_.
            TWHControl whs = TWHControl.getWHControl(handle);
            // An effectively final copy of the number, for use inside the lambdas below.
            String tbNo1 = tbNo;
            // isPresentThrow stops the call if a head with the freshly generated number already
            // exists, so an existing form is never overwritten.
            EntityOne<TranFOHEntity> entityH = EntityOne.open(handle, TranFOHEntity.class, new String[]{tbNo})
                    .isPresentThrow(() -> new WorkingException(String.format("预测单号 %s 已存在！", tbNo1)));
            // 若不存在则新增
            entityH.orElseInsert(item -> {
                // 单号
                item.setTb_no_(tbNo1);
                // 单据日期
                item.setTb_date_(new FastDate());
                // 状态
                item.setStatus_(0);
                // 生效
                item.setFinal_(false);
                // 仓别
                item.setWh_code_(headIn.getString("wh_code_"));
                // With no warehouse management, any wh_code_ the caller sent is replaced by the
                // fixed literal, so the head warehouse is never empty in that mode.
                if (whs.equals(TWHControl.whcNone)) {
                    item.setWh_code_("仓库");
                }
            });

            // 获取head内容
            TranFOHEntity foEntity = entityH.get();

            // The warehouse is read back from the inserted entity so the check sees the value
            // after the whcNone override.
            String whCode = foEntity.getWh_code_();
            // In whcHead or whcBody mode, an empty wh_code_ from the caller stops the call here
            // before any body row is written.
            DataValidateException.stopRun("仓别不允许为空", Utils.isEmpty(whCode));

            // insert 批量生成 body
            EntityMany<TranFOBEntity> entityB = EntityMany.open(handle, TranFOBEntity.class, new String[]{tbNo});
            // The 500-row limit is checked before any body row is inserted. The same limit is
            // enforced in modify.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);
            // Resets dataIn so the loop starts at the first input row.
            dataIn.first();
            while (dataIn.fetch()) {
                // Per-row warehouse: in whcBody mode the row's own cw_code_ (trimmed), otherwise
                // the head warehouse for every row.
                String tmp = whs == TWHControl.whcBody ? dataIn.getString("cw_code_").trim() : whCode;
                DataValidateException.stopRun("单身仓别不允许为空", Utils.isEmpty(whCode));
                // it_ is taken from the caller as given. It is not renumbered here, so the caller
                // decides the row order and its uniqueness.
                entityB.insert(item -> {
                    item.setTb_no_(tbNo1);
                    item.setIt_(dataIn.getInt("it_"));
                    item.setPart_code_(dataIn.getString("part_code_"));
                    item.setDesc_(dataIn.getString("desc_"));
                    item.setSpec_(dataIn.getString("spec_"));
                    item.setUnit_(dataIn.getString("unit_"));
                    item.setNum_(dataIn.getDouble("num_"));
                    item.setCur_stock_(dataIn.getDouble("cur_stock_"));
                    item.setRemark_(dataIn.getString("remark_"));
                    item.setFinal_(dataIn.getBoolean("final_"));
                    item.setCw_code_(tmp);
                });
            }

            // Writes the generated number back so the caller can open the new form.
            dataIn.head().setValue("tb_no_", tbNo);
            // Nothing from this call is committed before this line. A validation that stops the
            // call earlier skips the commit.
            tx.commit();
            return dataIn.setOk();
        }
    }

    /**
     * Saves edits to a draft form. It rewrites the head fields and syncs the body by it_: stored
     * rows missing from the input are deleted, new it_ values are inserted, and matching it_
     * values are updated. The head is reset to status 0 and not final.
     */
    @DataValidate(value = "tb_no_", name = "单据编号", message = "%s 不允许为空")
    public boolean modify(IHandle hand, DataSet dataIn) throws TBNoNotFindException, DataValidateException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");

        // A caller that still carries final_ true in the head is rejected, which stops a confirmed
        // form loaded by download from being saved back.
        DataValidateException.stopRun("调用错误，不能保存已生效的数据！", headIn.getBoolean("final_"));
        // Same 500-row body limit as append.
        DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);

        // TranFOH修改
        EntityOne<TranFOHEntity> foHead = EntityOne.open(hand, TranFOHEntity.class, new String[]{tbNo})
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));

        TranFOHEntity foHeadEntity = foHead.get();
        // Only status 1 is rejected here. Any other status passes, and the head update below sets
        // status 0 and final_ false.
        DataValidateException.stopRun("已确认的单据不可以进行修改保存！", foHeadEntity.getStatus_() == 1);
        // AtomicReference holds the warehouse so the lambdas below can read a value that is
        // decided after the variable is declared.
        AtomicReference<String> whCode = new AtomicReference<>();
        if (headIn.hasValue("wh_code_")) {
            whCode.set(headIn.getString("wh_code_"));
        }
        TWHControl whs = TWHControl.getWHControl(hand);
        // With no warehouse management, the fixed literal replaces whatever the caller sent, the
        // same as in append.
        if (whs == TWHControl.whcNone) {
            whCode.set("仓库");
        }
        // This check runs before the transaction starts, so a missing warehouse changes nothing.
        DataValidateException.stopRun("仓别不允许为空", Utils.isEmpty(whCode.get()));

        try (Transaction tx = new Transaction(hand)) {
            // The head is updated first, inside the same transaction as the body sync below.
            foHead.update(item -> {
                // 生产计划单号
                item.setManage_no_(headIn.getString("manage_no_"));
                // 备注
                item.setRemark_(headIn.getString("remark_"));
                // 单据日期
                if (headIn.hasValue("tb_date_"))
                    item.setTb_date_(headIn.getDatetime("tb_date_"));
                // 转采购单状态
                if (headIn.hasValue("to_da_"))
                    item.setTo_da_(headIn.getInt("to_da_"));
                // sum_num_ is rebuilt from the input rows, not from the stored body. For example,
                // rows with num_ 10 and 5.5 give 15.5.
                double sumNum = 0;
                dataIn.first();
                if (!dataIn.eof()) {
                    while (dataIn.fetch()) {
                        sumNum += dataIn.getDouble("num_");
                    }
                }
                // 数量
                item.setSum_num_(sumNum);
                // 仓别
                item.setWh_code_(whCode.get());
                // 状态
                item.setStatus_(0);
                // 不生效
                item.setFinal_(false);
            });

            // TranFOB
            EntityMany<TranFOBEntity> foBody = EntityMany.open(hand, TranFOBEntity.class, new String[]{tbNo});
            // A dataset view of the stored body, used only to check whether an input it_ already
            // exists.
            DataSet foDataSet = foBody.dataSet();

            // Deletes stored rows whose it_ is absent from the input. locate moves dataIn's
            // cursor, so the loop below has to reset it with first().
            foBody.deleteIf(item -> !dataIn.locate("it_", item.getIt_()));

            dataIn.first();
            while (dataIn.fetch()) {
                // Same warehouse rule as append: a row's own trimmed cw_code_ in whcBody mode,
                // otherwise the head warehouse.
                String bCWCode = whs == TWHControl.whcBody
                        ? dataIn.getString("cw_code_").trim() : whCode.get();
                DataValidateException.stopRun("单身仓别不允许为空", Utils.isEmpty(whCode.get()));
                // The current input row is captured so the insert or update lambdas read this
                // row's values.
                DataRow row = dataIn.current();
                int it = row.getInt("it_");
                // An it_ not yet stored becomes a new body row, and it takes cur_stock_ from the
                // input.
                if (!foDataSet.locate("it_", it)) {
                    foBody.insert(item -> {
                        item.setTb_no_(tbNo);
                        item.setIt_(it);
                        item.setPart_code_(row.getString("part_code_"));
                        item.setDesc_(row.getString("desc_"));
                        item.setSpec_(row.getString("spec_"));
                        item.setUnit_(row.getString("unit_"));
                        item.setNum_(row.getDouble("num_"));
                        item.setNext_num_(row.getDouble("next_num_"));
                        item.setNnext_num_(row.getDouble("nnext_num_"));
                        item.setCur_stock_(row.getDouble("cur_stock_"));
                        item.setCw_code_(bCWCode);
                        item.setFinal_(row.getBoolean("final_"));
                    });
                } else {
                    // updateAll walks every stored row, and only the row whose it_ matches this
                    // input row is changed.
                    foBody.updateAll(item -> {
                        if (it == item.getIt_()) {
                            item.setPart_code_(row.getString("part_code_"));
                            item.setDesc_(row.getString("desc_"));
                            item.setSpec_(row.getString("spec_"));
                            item.setUnit_(row.getString("unit_"));
                            item.setNum_(row.getDouble("num_"));
                            item.setNext_num_(row.getDouble("next_num_"));
                            item.setNnext_num_(row.getDouble("nnext_num_"));
                            item.setRemark_(row.getString("remark_"));
                            // Stock is looked up again only when the row's warehouse changes. It
                            // is per warehouse with EnableWHManage on and the corp total
                            // otherwise. When the warehouse is unchanged, the stored cur_stock_ is
                            // kept and the input's value is ignored.
                            if (!item.getCw_code_().equals(bCWCode)) {
                                String partCode = item.getPart_code_();
                                double stockNum = 0;
                                if (EnableWHManage.isOn(hand)) {
                                    stockNum = GetStockDetail.getStockNum(hand, partCode, bCWCode);
                                } else {
                                    stockNum = GetStockTotal.getStockNum(hand, hand.getCorpNo(), partCode);
                                }
                                item.setCw_code_(bCWCode);
                                item.setCur_stock_(stockNum);
                            }
                        }
                    });
                }
            }

            // Commits the head and body changes together.
            tx.commit();
        }
        // Always true on success, since every failure path throws.
        return true;
    }

    /**
     * Removes body row it_ from a form. It reloads the form through download, drops the matching
     * row, renumbers the rest from 1 in order, and saves them through modify. For example, with
     * rows 1, 2 and 3, deleting 2 leaves the former row 3 as it_ 2. modify then deletes stored row
     * 3 and overwrites stored row 2 with the former row 3's values.
     */
    @Description(value = "删除单身")
    @DataValidates({@DataValidate(value = "tb_no_", name = "单号", message = "%s 不能为空"),
            @DataValidate(value = "it_", name = "单序", message = "%s 不能为空")})
    public boolean deleteBody(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        String it = headIn.getString("it_");
        String tbNo = headIn.getString("tb_no_");
        // download copies the stored head, including final_ and status_, so modify rejects this
        // path for a confirmed form.
        DataSet dataOut = download(handle, DataRow.of("tb_no_", tbNo));
        dataOut.first();
        while (dataOut.fetch()) {
            if (dataOut.locate("it_", it))
                dataOut.delete();
        }
        dataOut.first();
        while (dataOut.fetch()) {
            // recNo is the 1-based position in the dataset, so the remaining rows become 1, 2, 3
            // and so on with no gaps.
            dataOut.setValue("it_", dataOut.recNo());
        }
        // modify returns true or throws, so this returns true whenever it returns at all.
        if (modify(handle, dataOut))
            return true;
        else
            return false;
    }

    /**
     * Sets a form's status from status_: -1 voids a draft, 0 withdraws a confirmation and 1
     * confirms. Any other value throws. The head must exist, and it and the body are loaded once
     * and passed to the chosen routine.
     */
    public boolean update_status(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        int status = headIn.getInt("status_");
        String tbNo = headIn.getString("tb_no_");
        EntityOne<TranFOHEntity> entityH = EntityOne.open(handle, TranFOHEntity.class, new String[]{tbNo})
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        EntityMany<TranFOBEntity> entityB = EntityMany.open(handle, TranFOBEntity.class, new String[]{tbNo});

        boolean z;
        switch (status) {
            case -1:
                z = UpdateStatus3(handle, entityH, entityB, tbNo);
                break;
            case 0:
                z = UpdateStatus0(handle, entityH, entityB, tbNo);
                break;
            case 1:
                z = UpdateStatus1(handle, entityH, entityB, tbNo);
                break;
            default:
                throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
        }
        return z;
    }

    /**
     * Withdraws a confirmation. It requires cancel rights on sell.order.wholesale, rejects forms
     * at 0 or -1, and rejects forms already turned into a purchase form (to_da_ 1). It then clears
     * final_ on the body, the head and the form's t_materials rows, and writes a history line.
     */
    private boolean UpdateStatus0(IHandle handle, EntityOne<TranFOHEntity> entityH, EntityMany<TranFOBEntity> entityB, String tbNo) throws DataValidateException, WorkingException {
        // 获取head内容
        TranFOHEntity foHEntity = entityH.get();

        // 权限校验
        PassportRecord ps = new PassportRecord(handle, "sell.order.wholesale");
        // The permission check runs before any state check, so a user without cancel rights gets
        // this message whatever the form's state.
        DataValidateException.stopRun("您没有预测订单的撤销权限，不允许撤销单据！", !ps.isCancel());

        // 检查是否已经为撤销单据
        if (foHEntity.getStatus_() == 0) {
            throw new WorkingException("不可以重复撤消单据！");
        } else if (foHEntity.getStatus_() == -1) {
            // The message quotes the time and user of the last update, which for a voided form is
            // the void itself.
            throw new WorkingException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    foHEntity.getUpdate_time_(), foHEntity.getUpdate_user_()));
        }

        // 已转采购单的不允许撤销
        if (foHEntity.getTo_da_() == 1) {
            throw new WorkingException("此单据已转采购单，不允许撤销！");
        }

        // Each body row is posted on its own once final_ has been cleared.
        for (TranFOBEntity tranFOBEntity : entityB) {
            // 修改单身状态,取消生效
            tranFOBEntity.setFinal_(false);
            tranFOBEntity.post();
        }
        entityH.update(item -> {
            item.setStatus_(0);
            item.setFinal_(false);
        });
        // The material-analysis rows created by searchMaterials for this form have their final_
        // cleared too, so they stay in step with the head.
        EntityMany<TmaterialsEntity> entityTmaterials = EntityMany
                .open(handle, TmaterialsEntity.class, where -> where.eq("tb_no_", foHEntity.getTb_no_()));
        // 取消物料分析明细的生效状态
        if (entityTmaterials.isPresent()) {
            entityTmaterials.updateAll(item -> item.setFinal_(false));
        }
        // The log line uses the session user name and is kept at the Year1 history level.
        String tempStr = String.format("%s 撤消了已生效的预测订单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Confirms a draft. It requires finish rights, and rejects a form dated in a later month, a
     * repeat confirm, a voided form, an empty body or an empty head warehouse. It then fills the
     * body warehouses, marks every row final, and sets the head to status 1 with a recomputed
     * sum_num_.
     */
    private boolean UpdateStatus1(IHandle handle, EntityOne<TranFOHEntity> entityH, EntityMany<TranFOBEntity> entityB, String tbNo) throws ServiceException, DataException {
        // 获取head内容
        TranFOHEntity foHEntity = entityH.get();

        // 权限校验
        PassportRecord ps = new PassportRecord(handle, "sell.order.wholesale");
        DataValidateException.stopRun("您没有预测订单的生效权限，不允许生效单据！", !ps.isFinish());

        // 检查当前月份单据是否未来月份
        if (foHEntity.getTb_date_().toMonthBof().after(new Datetime().toMonthBof())) {
            // Only month starts are compared. For example, a form dated the last day of the
            // current month passes, while one dated the 1st of next month fails.
            throw new WorkingException(String.format("单据日期 %s 大于当月，不允许生效", foHEntity.getTb_date_()));
        }

        // 检查是否已经审核
        if (foHEntity.getStatus_() == 1) {
            throw new WorkingException("不可以重复确认单据！");
        } else if (foHEntity.getStatus_() == -1) {
            throw new WorkingException("不可以确认已作废单据！");
        }

        // 按设定更新单据日期及仓别
        TWHControl whs = TWHControl.getWHControl(handle);
        // The optional date reset to today and the whcNone warehouse override are applied before
        // the body is checked.
        entityH.update(item -> {
            if (UpdateTBDateToEffectiveDate.isOn(handle)) {
                item.setTb_date_(new FastDate());
            }
            if (whs.equals(TWHControl.whcNone)) {
                item.setWh_code_("仓库");
            }
        });

        // An empty body stops confirmation after the head update above has run in this call.
        if (entityB.isEmpty()) {
            throw new WorkingException(String.format("%s单身记录为空，不允许确认单据！", tbNo));
        }
        String WHCode = foHEntity.getWh_code_();
        if (Utils.isEmpty(WHCode)) {
            throw new WorkingException("仓别不允许为空");
        }
        // AtomicDouble lets the total be read inside the update lambda at the end.
        AtomicDouble sumNum = new AtomicDouble(0);
        for (TranFOBEntity item : entityB) {
            // In whcNone and whcHead mode every row is given the head warehouse. In whcBody mode
            // each row must already carry its own.
            switch (whs) {
                case whcNone: // 无仓管模式
                case whcHead: // 单头仓管模式
                    item.setCw_code_(WHCode);
                    break;
                case whcBody: // 单身仓管模式
                    if (Utils.isEmpty(item.getCw_code_())) {
                        throw new WorkingException("仓别不允许为空");
                    }
                    break;
            }
            // The total comes from the stored body quantities. For example, rows of 10 and 20 give
            // sum_num_ 30.
            sumNum.addAndGet(item.getNum_());
            item.setFinal_(true);
            item.post();
        }
        // The head becomes confirmed only after every body row has been posted as final.
        entityH.update(item -> {
            item.setStatus_(1);
            item.setFinal_(true);
            item.setSum_num_(sumNum.get());
        });

        // A confirmation is logged at the same Year1 level as a withdrawal or a void.
        String logStr = String.format("%s 确认了草稿状态的预测订单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, logStr);
        return true;
    }

    /**
     * Voids a draft. It requires recycle rights and rejects a form that is already voided or is
     * final. Only the head status changes to -1, and the body rows are left as they are.
     */
    private boolean UpdateStatus3(IHandle handle, EntityOne<TranFOHEntity> entityH, EntityMany<TranFOBEntity> entityB, String tbNo) throws ServiceException, DataException {
        // 获取head内容
        TranFOHEntity tranFOHEntity = entityH.get();

        // 权限校验
        PassportRecord ps = new PassportRecord(handle, "sell.order.wholesale");
        // The recycle permission on sell.order.wholesale controls voiding, while cancel and finish
        // control the other two transitions.
        DataValidateException.stopRun("您没有预测订单作废权限，不允许作废！", !ps.isRecycle());

        // 检查是否已经为作废单据
        if (tranFOHEntity.getStatus_() == -1) {
            throw new WorkingException("不可以重复作废单据！");
        } else if (tranFOHEntity.getFinal_()) {
            throw new WorkingException("您不可以直接作废已生效的单据！");
        }

        // 修改为作废状态
        entityH.update(item -> {
            // Only status_ is set here. final_ is already false, because a final form was rejected
            // above.
            item.setStatus_(-1);
        });
        // The log line wording assumes a draft, which matches the final_ check above.
        String tempStr = String.format("%s 作废了草稿状态的预测订单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Imports one spreadsheet row per call into form tb_no_. It creates the head if missing or
     * adds to its sum_num_. It adds to the body row with the same part_code_ or inserts a new one,
     * and returns that row's UID_ and the form number.
     */
    @Description(value = "Excel导入")
    @DataValidates({@DataValidate(value = "tb_no_", name = "单号", message = "%s 不能为空"),
            @DataValidate(value = "it_", name = "单序", message = "%s 不能为空"),
            @DataValidate(value = "part_code_", name = "料号", message = "%s 不能为空"),
            @DataValidate(value = "num_", name = "预测数量", message = "%s 不能为空")
    })
    public DataSet importTranFO(IHandle handle, DataRow headIn) throws ServiceException {
        // dataOut carries only head values: UID_ and tb_no_.
        DataSet dataOut = new DataSet();
        // 单号
        String tbNo = headIn.getString("tb_no_");
        // 料号
        String partCode = headIn.getString("part_code_");
        // 数量
        double num = headIn.getDouble("num_");
        // 仓别 单身
        AtomicReference<String> cwCode = new AtomicReference<>("仓库");

        // An explicit cw_code_ must exist in the stock warehouse list. Otherwise the corp's
        // DefaultCWCode is used, so the initial literal is always replaced.
        if (headIn.hasValue("cw_code_")) {
            cwCode.set(headIn.getString("cw_code_"));
            // getDataOutElseThrow turns a failed local service call into an exception before the
            // warehouse check.
            DataSet stockCW = CsmServices.TAppStockCW.Download.callLocal(handle, DataRow.of("CWCode_", cwCode.get())).getDataOutElseThrow();
            if (stockCW.eof())
                throw new WorkingException(String.format("仓库 %s 不存在", cwCode.get()));
        } else
            cwCode.set(DefaultCWCode.getString(handle));

        // 从商品库中寻找匹配的值
        DataSet dsPart = StockServices.TAppPartStock.SelectProduct.callLocal(handle,
                DataRow.of("TB_", TBType.FO.name(), "PartCode_", partCode, "CWCode_", cwCode.get())).getDataOutElseThrow();
        // The product lookup for document type FO provides Desc_, Spec_, Unit_ and Stock_ for a
        // new body row. An unknown part stops the import before anything is written.
        if (dsPart.eof()) {
            throw new WorkingException(String.format("根据商品编号 %s 找不到对应商品, 请检查", partCode));
        }

        // The head and body changes of this row are committed together.
        try (Transaction tx = new Transaction(handle)) {
            // h
            // 查找匹配的单号，若无则新增
            EntityOne.open(handle, TranFOHEntity.class, new String[]{tbNo})
                    .update(item -> {
                        // For an existing head, date and remark change only when they are sent,
                        // the warehouse is left as it is, and sum_num_ grows by this row. For
                        // example, 100 plus an imported 20 gives 120.
                        if (headIn.hasValue("tb_date_"))
                            item.setTb_date_(headIn.getFastDate("tb_date_"));
                        if (headIn.hasValue("HRemark_"))
                            item.setRemark_(headIn.getString("HRemark_"));
                        item.setSum_num_(item.getSum_num_() + headIn.getDouble("num_"));
                    }).orElseInsert(item -> {
                        // A new head starts as an unconverted draft that uses the resolved
                        // warehouse.
                        item.setTb_no_(tbNo);
                        item.setTb_date_(headIn.hasValue("tb_date_") ? headIn.getFastDate("tb_date_") : new FastDate());
                        // 备注
                        item.setRemark_(headIn.getString("HRemark_"));
                        // 仓别
                        item.setWh_code_(cwCode.get());
                        item.setSum_num_(num);
                        item.setStatus_(0);
                        item.setFinal_(false);
                        item.setTo_da_(0);
                    });

            // b
            // 查找匹配的单号和料号，若无则新增
            TranFOBEntity tranFOBEntity = EntityOne.open(handle, TranFOBEntity.class,
                            where -> where.eq("tb_no_", tbNo).eq("part_code_", partCode))
                    .update(item -> {
                        // 数量
                        item.setNum_(item.getNum_() + headIn.getDouble("num_"));
                        // 下月
                        item.setNext_num_(item.getNext_num_() + headIn.getDouble("next_num_"));
                        // 下下月
                        item.setNnext_num_(item.getNnext_num_() + headIn.getDouble("nnext_num_"));
                    })
                    .orElseInsert(item -> {
                        // No body row has this part yet, so a new one is inserted. A second import
                        // of the same part on the same form instead adds its three quantities to
                        // the existing row.
                        item.setTb_no_(tbNo);
                        // 单身编号
                        EntityMany<TranFOBEntity> queryIt = EntityMany.open(handle, TranFOBEntity.class, new String[]{tbNo});
                        // The new row's it_ is the largest stored it_ plus one, or 1 on an empty
                        // body. For example, stored 1, 2 and 4 give 5.
                        int maxIt = 1;
                        if (queryIt.isPresent()) {
                            // getAsInt cannot fail here because isPresent has confirmed at least
                            // one stored row.
                            maxIt = queryIt.stream().mapToInt(TranFOBEntity::getIt_).max().getAsInt() + 1;
                        }
                        item.setIt_(maxIt);
                        // 料号
                        item.setPart_code_(partCode);
                        // Descriptive fields and stock come from the first row of the product
                        // lookup.
                        item.setDesc_(dsPart.getString("Desc_"));
                        item.setSpec_(dsPart.getString("Spec_"));
                        item.setUnit_(dsPart.getString("Unit_"));
                        // 当前库存
                        item.setCur_stock_(dsPart.getDouble("Stock_"));
                        // The body warehouse is the resolved warehouse, whatever the head's
                        // warehouse mode.
                        item.setCw_code_(cwCode.get());
                        item.setNum_(num);
                        // 下x月
                        item.setNext_num_(headIn.getDouble("next_num_"));
                        item.setNnext_num_(headIn.getDouble("nnext_num_"));
                        item.setFinal_(false);
                        // 备注
                        item.setRemark_(headIn.getString("BRemark_"));
                    });
            // UID_ identifies the body row that was inserted or added to, so the caller can match
            // the result to its spreadsheet row.
            dataOut.head().setValue("UID_", tranFOBEntity.getUID_());
            tx.commit();
        }
        // Set after the transaction, so the form number is returned only when the row was saved.
        dataOut.head().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }

    /**
     * Returns the material analysis for a forecast. It expands the body through confirmed BOMs,
     * sets cumulative demand and request fields on each row, creates missing t_materials rows, and
     * then filters by levelStatus_.
     */
    public DataSet searchMaterials(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException, PartNotFindException {
        // This method reads the form number from tbNo, not tb_no_.
        String foNo = headIn.getString("tbNo");
        DataValidateException.stopRun("预测单号不允许为空！", Utils.isEmpty(foNo));
        DataSet dataSet = new DataSet();
        EntityMany<TmaterialsEntity> entitys = EntityMany.open(handle, TmaterialsEntity.class,
                where -> where.eq("tb_no_", headIn.getString("tbNo")));
        // The map from part code to t_materials row is shared with the recursion, so each part
        // gets at most one new t_materials row per call.
        Map<String, TmaterialsEntity> map = entitys.map(TmaterialsEntity::getPart_code_);
        // 递归展开BOM下阶物料
        this.openBomList(handle, headIn, dataSet, entitys, map);
        // 按阶次状态过滤：1 去除有下阶的物料，2 去除无下阶的物料
        int status = headIn.getInt("levelStatus_");
        dataSet.first();
        // The filter loop runs only when levelStatus_ is above 0. With 1, rows with BomLevel_
        // above 0 are removed. With 2, rows at level 0 are removed. With 0, every row is kept.
        while (status > 0 ? dataSet.fetch() : false) {
            if (status == 1) {
                if (dataSet.getInt("BomLevel_") > 0) {
                    dataSet.delete();
                }
            }
            if (status == 2) {
                if (dataSet.getInt("BomLevel_") == 0) {
                    dataSet.delete();
                }
            }
        }
        // State 1 marks the result as successful.
        return dataSet.setState(1);
    }

    /**
     * Expands one BOM level into dataSet and recurses. When headIn has no part_code_, the rows are
     * the form's body. Otherwise they are the confirmed BOM children of that part, with quantities
     * derived from headIn's num_, next_num_ and nnext_num_. Each row gets demand totals and its
     * t_materials link, and then expands further in phone or material mode.
     */
    private boolean openBomList(IHandle handle, DataRow headIn, DataSet dataSet, EntityMany<TmaterialsEntity> entitys,
                                Map<String, TmaterialsEntity> map) throws PartNotFindException, WorkingException {
        // A new query for each recursion level, so nested calls do not move an outer level's
        // cursor.
        MysqlQuery cdsBomlist = new MysqlQuery(handle);
        this.openBomListLower(handle, cdsBomlist, headIn);
        boolean isPhone = headIn.getBoolean("IsPhone_");
        if (!cdsBomlist.eof()) {
            int status = headIn.getInt("levelStatus_");
            // Material mode (levelStatus_ above 0) merges repeated parts into one row and expands
            // the BOM tree fully.
            boolean isMaterial = status > 0;
            // Every part of this level is registered with GetMrpNum before any getReqNum call
            // below.
            GetMrpNum mrp = new GetMrpNum(handle);
            for (DataRow rs : cdsBomlist) {
                mrp.prepare(rs.getString("part_code_"));
            }
            cdsBomlist.first();
            while (cdsBomlist.fetch()) {
                String partCodeBom = cdsBomlist.getString("part_code_");
                boolean sumTotal = false;
                // In material mode a part already in dataSet is merged, and locate leaves the
                // cursor on that row. Otherwise a new row is appended, and the setValue calls
                // below write to whichever row is current.
                if (isMaterial ? dataSet.locate("part_code_", partCodeBom) : false) {
                    sumTotal = true;
                } else {
                    dataSet.append();
                    dataSet.copyRecord(cdsBomlist.current());
                }
                // A child row's quantity is derived from the parent's quantity through the BOM
                // line.
                if (!Utils.isEmpty(headIn.getString("part_code_"))) {
                    double num = headIn.getDouble("num_");
                    double next_num = headIn.getDouble("next_num_");
                    double nnext_num = headIn.getDouble("nnext_num_");
                    // Quantity = parent × AssNum_ / BaseNum_ × (1 + LoseRate_) + FixedLoss_. For
                    // example, 100 × 2 / 1 × 1.05 + 3 = 213. The same formula is used for the next
                    // two months.
                    double num1 = (num * ((cdsBomlist.getDouble("AssNum_")) / (cdsBomlist.getDouble("BaseNum_")))) * (1 + cdsBomlist.getDouble("LoseRate_")) + cdsBomlist.getDouble("FixedLoss_");
                    double num2 = (next_num * ((cdsBomlist.getDouble("AssNum_")) / (cdsBomlist.getDouble("BaseNum_")))) * (1 + cdsBomlist.getDouble("LoseRate_")) + cdsBomlist.getDouble("FixedLoss_");
                    double num3 = (nnext_num * ((cdsBomlist.getDouble("AssNum_")) / (cdsBomlist.getDouble("BaseNum_")))) * (1 + cdsBomlist.getDouble("LoseRate_")) + cdsBomlist.getDouble("FixedLoss_");
                    // When merging into a row that has its own BOM, headIn takes this occurrence's
                    // quantities before the old total is added, so the recursion below expands
                    // only this occurrence and not the merged sum.
                    if (sumTotal) {
                        if (dataSet.getInt("BomLevel_") > 0) {
                            headIn.setValue("num_", num1);
                            headIn.setValue("next_num_", num2);
                            headIn.setValue("nnext_num_", num3);
                        }
                        num1 += dataSet.getDouble("num_");
                        num2 += dataSet.getDouble("next_num_");
                        num3 += dataSet.getDouble("nnext_num_");
                    }
                    // The row keeps the rounded quantities: the new value alone, or the sum with
                    // the existing row when merging.
                    dataSet.setValue("num_", Utils.roundTo(num1, -2));
                    dataSet.setValue("next_num_", Utils.roundTo(num2, -2));
                    dataSet.setValue("nnext_num_", Utils.roundTo(num3, -2));
                } else {
                    if (sumTotal) {
                        dataSet.setValue("num_", Utils.roundTo(dataSet.getDouble("num_") + cdsBomlist.getDouble("num_"), -2));
                        dataSet.setValue("next_num_", Utils.roundTo(dataSet.getDouble("next_num_") + cdsBomlist.getDouble("next_num_"), -2));
                        dataSet.setValue("nnext_num_", Utils.roundTo(dataSet.getDouble("nnext_num_") + cdsBomlist.getDouble("nnext_num_"), -2));
                    }
                }

                // 计算物料的需求数量
                double reqnum = mrp.getReqNum(partCodeBom) + dataSet.current().getDouble("num_");
                // Demand is cumulative: ReqNum is the MRP requirement plus this month, nextReqNum
                // adds next month, and NnextReqNum adds the month after. Negative results show as
                // 0. For example, MRP -50 and num_ 30 gives -20, shown as 0, and next_num_ 40
                // gives 20.
                dataSet.setValue("ReqNum", reqnum < 0 ? 0 : Utils.roundTo(reqnum, -2));
                double nextreqnum = mrp.getReqNum(partCodeBom) + dataSet.current().getDouble("next_num_") + dataSet.current().getDouble("num_");
                dataSet.setValue("nextReqNum", nextreqnum < 0 ? 0 : Utils.roundTo(nextreqnum, -2));
                double nnextreqnum = mrp.getReqNum(partCodeBom) + dataSet.current().getDouble("nnext_num_") + dataSet.current().getDouble("next_num_") + dataSet.current().getDouble("num_");
                dataSet.setValue("NnextReqNum", nnextreqnum < 0 ? 0 : Utils.roundTo(nnextreqnum, -2));

                // An existing t_materials row supplies the saved request quantity and purchase
                // status.
                if (map.containsKey(partCodeBom)) {
                    TmaterialsEntity tmaterialsEntity = map.get(partCodeBom);
                    dataSet.setValue("ReqNum_", tmaterialsEntity.getReq_num_());
                    dataSet.setValue("pur_status_", tmaterialsEntity.getPur_status_().ordinal());
                } else {
                    // A part with no t_materials row gets one at once, with request 0, status 待转采购
                    // and final_ true. It goes into the map so later occurrences reuse it.
                    TmaterialsEntity newEntity = entitys.newEntity();
                    newEntity.setTb_no_(headIn.getString("tbNo"));
                    newEntity.setPart_code_(partCodeBom);
                    newEntity.setReq_num_(0.0);
                    newEntity.setPur_status_(TmaterialsEntity.PurStatusEnum.待转采购);
                    newEntity.setFinal_(true);
                    entitys.post(newEntity);
                    map.put(partCodeBom, newEntity);
                    // 传出0
                    dataSet.setValue("ReqNum_", 0.0);
                    dataSet.setValue("pur_status_", 0);
                }

                // IsPartCode_ marks a row the user can expand further. It is set only outside
                // phone and material mode, and only when the part has a confirmed BOM.
                if (!isPhone ? (isMaterial ? false : existBomListLower(handle, partCodeBom)) : false) {
                    dataSet.setValue("IsPartCode_", partCodeBom);
                }
                // The row becomes headIn for the next level. It carries the quantities the
                // children are derived from.
                DataRow row = new DataRow();
                if (isMaterial) {
                    // After a merge, the children use this occurrence's quantities saved into
                    // headIn above. Otherwise they use the row's current quantities.
                    if (sumTotal ? dataSet.getInt("BomLevel_") > 0 : false) {
                        row.setValue("num_", headIn.getDouble("num_"));
                        row.setValue("next_num_", headIn.getDouble("next_num_"));
                        row.setValue("nnext_num_", headIn.getDouble("nnext_num_"));
                    } else {
                        row.setValue("num_", dataSet.current().getDouble("num_"));
                        row.setValue("next_num_", dataSet.current().getDouble("next_num_"));
                        row.setValue("nnext_num_", dataSet.current().getDouble("nnext_num_"));
                    }
                }

                // Recursion happens only in phone or material mode, so other callers get one level
                // per call and expand through IsPartCode_.
                if (isPhone ? true : isMaterial) {
                    row.setValue("levelStatus_", isMaterial);
                    row.setValue("tbNo", headIn.getString("tbNo"));
                    row.setValue("part_code_", partCodeBom);
                    openBomList(handle, row, dataSet, entitys, map);
                }
            }
        }
        return true;
    }

    /**
     * True when the part heads at least one confirmed BOMB row. One row is enough, hence the limit
     * of 1.
     */
    private boolean existBomListLower(IHandle handle, String partCode) {
        MysqlQuery cdsListLower = new MysqlQuery(handle);
        cdsListLower.add("select TBNo_ from %s", new String[]{"BOMB"});
        SqlWhere where = cdsListLower.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("PartCode_", partCode);
        where.eq("Final_", 1);
        where.build();
        cdsListLower.setMaximum(1);
        cdsListLower.openReadonly();
        return !cdsListLower.eof();
    }

    /**
     * Clears the shared query and rebuilds it for one level, then opens it. Both branches return
     * part_code_, Desc_, Spec_, unit_ and BomLevel_, and only the child branch adds the BOM ratio
     * columns used in openBomList.
     */
    private void openBomListLower(IHandle handle, MysqlQuery cdsBomlist, DataRow headIn) {
        cdsBomlist.clear();
        String partCode = headIn.getString("part_code_");
        if (Utils.isEmpty(partCode)) {
            // Top level: the form's body quantities joined to PartInfo for the BOM level. Body
            // parts with no PartInfo row are dropped by the inner join.
            cdsBomlist.add("select f.part_code_,f.Desc_,f.Spec_,");
            cdsBomlist.add("f.unit_,f.num_,f.next_num_,f.nnext_num_,pi.BomLevel_");
            cdsBomlist.add("from %s f", new String[]{"tranfob"});
            cdsBomlist.add("inner join %s pi on f.corp_no_=pi.CorpNo_ and f.part_code_=pi.Code_", new String[]{"PartInfo"});
            SqlWhere where = cdsBomlist.addWhere();
            where.eq("corp_no_", handle.getCorpNo());
            where.eq("tb_no_", headIn.getString("tbNo"));
            where.build();
        } else {
            // Child level: lines from confirmed BOMs headed by part_code_, with assembly ratio,
            // loss rate and fixed loss, plus PartInfo descriptions.
            cdsBomlist.add("select l1.PartCode_ as part_code_,l1.AssNum_,l1.Unit_ as unit_,l1.BaseNum_,");
            cdsBomlist.add("l1.LoseRate_,l1.FixedLoss_,pi.Desc_,pi.Spec_,pi.BomLevel_");
            cdsBomlist.add("from %s b", new String[]{"BOMB"});
            cdsBomlist.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", new String[]{"BOML1"});
            cdsBomlist.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", new String[]{"PartInfo"});
            SqlWhere where = cdsBomlist.addWhere();
            where.eq("b.CorpNo_", handle.getCorpNo());
            where.eq("b.PartCode_", partCode);
            where.eq("b.Final_", 1);
            where.build();
        }
        cdsBomlist.openReadonly();
    }

    // 物料分析明细转采购单
    public DataSet appendDA(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        // Turns the selected analysis rows into purchase forms. Only rows still at pur_status_ 0
        // with a positive ReqNum_ are used. Consecutive parts with the same supplier, lead days
        // and form type share one form (type DA, or DB for a corp-specific case). Each part
        // becomes one body row and its t_materials row is marked converted. The form numbers
        // created are returned.
        CurrencyRate currencyRate = new CurrencyRate(); // 货币基类
        DataRow headIn = dataIn.head();
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            String foNo = headIn.getString("foNo");
            // Only the parts sent by the caller are read back from t_materials for this forecast.
            List<String> partCodes = new ArrayList<>();
            for (DataRow rs : dataIn) {
                partCodes.add(rs.getString("PartCode_"));
            }
            BuildQuery f = new BuildQuery(handle);
            f.byField("p.CorpNo_", handle.getCorpNo());
            f.byRange("p.Code_", partCodes.toArray(new String[0]));
            f.byField("tm.tb_no_", foNo);
            f.add("select tm.pur_status_,p.Code_ as PartCode_,p.SupCode_,p.LastSupCode_,");
            f.add("p.BomLevel_,p.CWCode_,p.DeptCode_,p.PartSource_,p.PurFrontDay_");
            f.add("from %s tm", "t_materials");
            f.add("inner join %s p on tm.corp_no_=p.CorpNo_ and tm.part_code_=p.Code_", "PartInfo");
            MysqlQuery cdsList = f.openReadonly(); // 物料需求单

            String lastSupCode = "";
            String lastPurFrontDay = "";
            String lastTB = "";
            // The receiving warehouse defaults to the corp setting, and a non-empty
            // LocalDefaultWHIn value replaces it.
            String whCode = DefaultCWCode.getString(handle);
            CreatePur pur = new CreatePur(handle); // 生成采购单的方法
            LocalDefaultWHIn localDefaultWHIn = Application.getBean(LocalDefaultWHIn.class);
            // 如果默认仓库值不为空，则替代
            String value = localDefaultWHIn.getValue(handle);
            if (!Utils.isEmpty(value)) {
                whCode = value;
            }
            // store is the purchase form being filled. It is saved when the group changes and once
            // more after the loop.
            TBStore store = null;
            DataSet items = new DataSet();
            // When the currency-rate menu is available, the supplier's currency is used. Otherwise
            // the corp default currency is used.
            boolean isOrderMenu = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(handle); // 是否启用多单位报价
            cdsList.first();
            while (cdsList.fetch()) {
                // isDB is true only for one corp number and PartSource_ 2. It switches the form
                // type to DB and changes supplier and price handling.
                boolean isDB = "222019".equals(handle.getCorpNo()) && cdsList.getInt("PartSource_") == 2;
                String partCode = cdsList.getString("PartCode_");

                // Rows already converted, or in any non-zero status, are skipped.
                if (cdsList.getInt("pur_status_") != 0)
                    continue;

                // 取请购数量
                double reqNum = 0;
                // The request quantity comes from the caller's row for the part. A missing row or
                // a value of 0 or less skips the part.
                if (dataIn.locate("PartCode_", partCode)) {
                    reqNum = dataIn.getDouble("ReqNum_");
                }
                if (reqNum <= 0)
                    continue;

                //BOM阶数为10的为两阶下阶的采购，单独分开判断处理
                if (cdsList.getInt("BomLevel_") > 0 && cdsList.getInt("BomLevel_") < 10 ? !isDB : false)
                    continue;
                // 仓别
                String cwCode = cdsList.getString("CWCode_");
                // 采购提前天数
                String purFrontDay = cdsList.getString("PurFrontDay_");
                // 供应商
                String curSupCode;
                // Supplier order: the part's SupCode_, then LastSupCode_ (not for DB), then the
                // corp's default DA supplier. An empty result stops the whole run.
                if (!"".equals(cdsList.getString("SupCode_")))
                    curSupCode = cdsList.getString("SupCode_");
                else if (!"".equals(cdsList.getString("LastSupCode_")) && !isDB)
                    curSupCode = cdsList.getString("LastSupCode_");
                else {
                    // 取默认供应商
                    DADefaultSupCode daDefaultSupCode = Application.getBean(DADefaultSupCode.class);
                    curSupCode = daDefaultSupCode.getValue(handle);
                }
                if ("".equals(curSupCode))
                    throw new RuntimeException(String.format("商品编号 %s 没有找到可下单的供应商，作业停止！", partCode));

                // The supplier record must exist before any form is opened for it.
                EntityQuery.findOne(handle, SupInfoEntity.class, new String[]{curSupCode})
                        .orElseThrow(() -> new SupNotFindException(curSupCode));
                String currency = "";
                if (isOrderMenu) {
                    SupInfoEntity supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, new String[]{curSupCode})
                            .orElseThrow(() -> new SupNotFindException(curSupCode));
                    currency = supInfo.getCurrency_();
                } else {
                    currency = currencyRate.getDefaultCurrency(handle);
                }

                // 如果原来供应商没有设定币种，则采用系统默认币种
                if (Utils.isEmpty(currency)) {
                    // A supplier or corp with no currency falls back to the system default
                    // currency.
                    currency = currencyRate.DefaultCurrency();
                }

                // The exchange rate is the currency's NewRate_, or 1.00 when there is no currency
                // head.
                double exRate = EntityQuery.findOne(handle, CurrencyHeadEntity.class, new String[]{currency})
                        .map(CurrencyHeadEntity::getNewRate_).orElse(1.00);

                // A new form starts whenever supplier, lead days or type differ from the previous
                // part. Grouping is by consecutive rows only, so suppliers s1, s1, s2, s1 give
                // three forms.
                if (!(lastSupCode.equals(curSupCode) && lastPurFrontDay.equals(purFrontDay) && lastTB.equals(isDB ? TBType.DB.name() : TBType.DA.name()))) {
                    // The previous form is saved before store is replaced.
                    if (store != null) {
                        store.save();
                    }
                    store = TBFactory.getBean(handle, TBType.DA);
                    String newTBNo;
                    String corpCode = ObvoroCommon.getBelongCorpCode(handle);
                    if ("".equals(corpCode))
                        newTBNo = BuildTBNo.CreateOfTB(handle, isDB ? TBType.DB : TBType.DA);
                    else
                        newTBNo = BuildTBNo.CreateOfTB(handle, isDB ? TBType.DB : TBType.DA, corpCode);
                    store.open(newTBNo);

                    // Query 0 of the store is the form head and query 1 is its body.
                    MysqlQuery cdsTranH = store.getQuery(0);
                    pur.appendPurH(cdsTranH, newTBNo, curSupCode, foNo, whCode);
                    cdsTranH.edit();

                    // Receive date = form date + PurFrontDay_ days, so 5 gives five days after
                    // TBDate_. Integer.parseInt throws on an empty or non-numeric value.
                    cdsTranH.setValue("ReceiveDate_", cdsTranH.getFastDate("TBDate_").inc(Datetime.DateType.Day, Integer.parseInt(purFrontDay)).getDate());// 按采购提前天数推算到货日期
                    // For one corp number the head warehouse is taken from the part's CWCode_.
                    if ("214007".equals(handle.getCorpNo()))
                        cdsTranH.setValue("WHCode_", cwCode);
                    cdsTranH.setValue("Currency_", currency);
                    cdsTranH.setValue("ExRate_", exRate);
                    cdsTranH.setValue("MakeToDA_", true);
                    cdsTranH.setValue("MakeNo_", foNo);
                    cdsTranH.post();
                }
                lastSupCode = curSupCode;
                lastPurFrontDay = purFrontDay;
                lastTB = isDB ? TBType.DB.name() : TBType.DA.name();
                // Unit price: for a foreign currency, the supplier's price in that currency. For
                // the default currency, the CD price, then the base price, then 0.
                double inUP = 0;

                GetSupProductPrice price = new GetSupProductPrice(handle, lastSupCode);
                price.prepare(partCode);
                if (!currency.equals(currencyRate.DefaultCurrency())) {
                    inUP = price.of(partCode).orGetCDPrice(currency, reqNum, isDB).get();
                } else {
                    inUP = price.of(partCode).orGetCDPrice(reqNum, isDB).orGetBasePrice().orElse(inUP);
                }
                // 当采购标准价及阶梯价都未设置时，自动取零件档中的采购价
                if (inUP == 0 && !isOrderMenu) {
                    // With no price found and no currency-rate menu, the purchase price in the
                    // part record is used, or 0 when the part is not found.
                    PartinfoEntity part = new GetPartInfo(handle).lookup(partCode);
                    inUP = part != null ? part.getInUP_() : 0;
                }
                // A stock-total book for the current month is passed into appendPurB and run after
                // the row is complete.
                UpdateManager um = new UpdateManager(handle);
                um.setBookMonth(new Datetime().getYearMonth());
                um.addBook(new StockTotalBook());
                // The form number and receive date are read from the form head currently in store.
                String tbNo = store.getQuery(0).getString("TBNo_");
                FastDate receiveDate = store.getQuery(0).getFastDate("ReceiveDate_");
                MysqlQuery cdsTranB = store.getQuery(1);
                Optional<StockCWListEntity> _cwQuery = EntityQuery.findOne(handle, StockCWListEntity.class, new String[]{cwCode}); // 要采购的商品仓库信息

                // The body row uses the part's own warehouse when it is set and exists. Otherwise
                // it uses the resolved receiving warehouse.
                if ("".equals(cwCode) || _cwQuery.isEmpty())
                    pur.appendPurB(cdsTranB, um, tbNo, partCode, reqNum, inUP, false, receiveDate, "", whCode, "", 0, true);
                else
                    pur.appendPurB(cdsTranB, um, tbNo, partCode, reqNum, inUP, false, receiveDate, "", cwCode, "", 0, true);
                // With multi-unit quoting, the box price for Unit1_ comes from the price list or
                // falls back to inUP × Rate1_, and the amount is box price × Num1_. For example, 2
                // × 12 = 24, and 24 × 3 = 72.
                if (multiQuote) {
                    cdsTranB.edit();
                    if (!currency.equals(currencyRate.DefaultCurrency())) {
                        cdsTranB.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice(currency, reqNum, cdsTranB.getString("Unit1_"), isDB).orElse(inUP * cdsTranB.getDouble("Rate1_")));
                        cdsTranB.setValue("BoxOriAmount_", currencyRate.formatAmount(handle, currency, cdsTranB.getDouble("BoxOriUP_") * cdsTranB.getDouble("Num1_")));
                    } else {
                        cdsTranB.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice(reqNum, cdsTranB.getString("Unit1_"), isDB).orElse(inUP * cdsTranB.getDouble("Rate1_")));
                        cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("BoxOriUP_") * cdsTranB.getDouble("Num1_"), -2));
                    }
                    cdsTranB.post();
                }
                // Runs the stock book update for the row just appended.
                um.execute();

                // Each form number appears once in the result, however many parts it holds.
                if (!dataOut.locate("TBNo_", tbNo)) {
                    dataOut.append();
                    dataOut.setValue("TBNo_", tbNo);
                }
                // Marks the part converted in t_materials so later runs skip it. A missing
                // analysis row stops the call.
                EntityOne.open(handle, TmaterialsEntity.class, new String[]{foNo, partCode})
                        .isEmptyThrow(() -> new WorkingException(String.format("未找到料号 %s 物料分析明细", partCode)))
                        .update(item -> {
                            item.setPur_status_(TmaterialsEntity.PurStatusEnum.已转采购);
                        });
            }

            // When nothing was generated, a message is returned and the transaction is not
            // committed. The wording depends on the corp number.
            if (dataOut.size() == 0 && items.size() == 0) {
                DataSet dataSet = new DataSet();
                if ("222019".equals(handle.getCorpNo())) {// 特定账套的特殊配置策略
                    return dataSet.setMessage("没有可供生成的采购或者委外采购单内容！");
                } else {
                    return dataSet.setMessage("没有可供生成的采购单内容！");
                }
            } else if (dataOut.size() > 0) {
                // The last form is saved here, because the loop saves a form only when the next
                // group starts.
                store.save();
            }

            // Commits the forms, the stock updates and the status changes together.
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Sets request quantities on a forecast's t_materials rows by part code. It rejects
     * non-numeric input, a form with no analysis rows, and parts already converted. Input parts
     * with no analysis row are ignored.
     */
    public DataSet updateReqNum(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("预测订单编号不允许为空！", !headIn.hasValue("tb_no_"));
        DataValidateException.stopRun("要修改的内容为空！", dataIn.size() == 0);
        String tbNo = headIn.getString("tb_no_");
        try (Transaction tx = new Transaction(handle)) {
            EntityMany<TmaterialsEntity> entitys = EntityMany.open(handle, TmaterialsEntity.class,
                            where -> where.eq("tb_no_", tbNo))
                    .isEmptyThrow(() -> new WorkingException(String.format("没有找到预测单 %s", tbNo)));
            DataSet dataSet = entitys.dataSet();
            dataIn.first();
            while (dataIn.fetch()) {
                // ReqNum_ is checked as text so that letters are rejected instead of being read as
                // 0.
                if (!Utils.isNumeric(dataIn.getString("ReqNum_"))) {
                    throw new WorkingException("请购数量只能输入数字，请检查!");
                }
                String partCode = dataIn.getString("part_code_");
                double reqNum = dataIn.getDouble("ReqNum_");
                if (dataSet.locate("part_code_", partCode)) {
                    // The entity is taken at the same position as the located dataset row, which
                    // requires the entity list and its dataset to stay in the same order.
                    TmaterialsEntity entity = entitys.get(dataSet.recNo() - 1);
                    if (entity.getPur_status_().ordinal() > 0) {
                        throw new WorkingException("不能修改已转采购商品数量!");
                    } else {
                        entity.setReq_num_(reqNum);
                        entity.post();
                    }
                }
            }
            tx.commit();
            // Returns an empty dataset with state 1. The caller reloads the analysis to see the
            // new values.
            return new DataSet().setState(1);
        }
    }

    /**
     * Compares confirmed forecasts with other documents for a date range. Forecast quantities
     * summed per part become forecastNum, then confirmed order and receipt totals are added as
     * ordNum and tranNum.
     */
    public DataSet searchPredictiveAnalysis(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.part_code_ as PartCode_,sum(b.num_) as forecastNum,p.Desc_,p.Spec_ from %s h", "tranfoh");
        query.add("inner join %s b on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "tranfob");
        query.add("inner join %s p on b.corp_no_=p.CorpNo_ and b.part_code_=p.Code_", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("h.corp_no_", handle.getCorpNo());
        // 日期
        if (headIn.hasValue("tb_date_from") && headIn.hasValue("tb_date_from")) {
            where.between("h.tb_date_", headIn.getFastDate("tb_date_from"), headIn.getFastDate("tb_date_to"));
            // The search text matches description, specification or part code, ORed together and
            // ANDed with the other conditions.
            if (headIn.hasValue("SearchText_")) {
                where.AND().like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                        .like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                        .like("p.Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
            where.eq("h.final_", true);
            where.build();
            // 设置最大数量
            int maxRecord = 100;
            // MaxRecord_ caps the grouped rows, 100 by default, and the same cap is used again in
            // OpenTbDetail.
            if (headIn.hasValue("MaxRecord_")) {
                maxRecord = headIn.getInt("MaxRecord_");
            }
            query.setMaximum(maxRecord);
            // One row per part, with forecastNum the sum over every confirmed forecast in range.
            query.add("group by PartCode_");
            query.openReadonly();
            DataSet dataSet = new DataSet();
            // Copies the rows into an editable dataset so the next calls can add columns and rows.
            dataSet.appendDataSet(query);
            // 查询其他单据
            OpenTbDetail(handle, headIn, TBType.OD, dataSet);
            // Receipt totals are added after order totals. Both use the same date range and search
            // text.
            OpenTbDetail(handle, headIn, TBType.BC, dataSet);
            return dataSet.setOk();
        } else {
            // Reached when the date range is missing, so no query runs.
            throw new WorkingException("请选择单号起始和截止日期!");
        }
    }

    /**
     * Sums confirmed documents per part over the date range into column numType: OrdH/OrdB into
     * ordNum for OD, and TranB1H/TranB1B into tranNum for any other type.
     */
    private void OpenTbDetail(IHandle handle, DataRow headIn, TBType tbtype, DataSet dataSet) {
        String tableH, tableB, numType;
        if (tbtype == TBType.OD) {
            tableH = "OrdH";
            tableB = "OrdB";
            numType = "ordNum";
        } else {
            tableH = "TranB1H";
            tableB = "TranB1B";
            numType = "tranNum";
        }
        // 汇总单据数量
        MysqlQuery query = new MysqlQuery(handle);
        // The select also returns Desc_ and Spec_ so a part not yet in dataSet can be added with
        // its descriptions.
        query.add("select b.PartCode_,sum(b.Num_) as total,p.Desc_,p.Spec_ from %s h", tableH);
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", tableB);
        query.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        SqlWhere where3 = query.addWhere();
        where3.eq("h.CorpNo_", handle.getCorpNo());
        where3.between("h.TBDate_", headIn.getFastDate("tb_date_from"), headIn.getFastDate("tb_date_to"));
        if (headIn.hasValue("SearchText_")) {
            where3.AND().like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        // Only final documents are counted, matching the forecast side.
        where3.eq("h.Final_", true);
        where3.build();
        // 设置最大数量
        int maxRecord = 100;
        if (headIn.hasValue("MaxRecord_")) {
            maxRecord = headIn.getInt("MaxRecord_");
        }
        // The cap applies to each document type's grouped parts separately.
        query.setMaximum(maxRecord);
        query.add("group by b.PartCode_");
        query.openReadonly();
        query.first();
        while (query.fetch()) {
            // A part already present gets this column set. A new part is appended with
            // descriptions and this total only, so a part found only in orders has ordNum and no
            // forecastNum.
            if (dataSet.locate("PartCode_", query.getString("PartCode_"))) {
                dataSet.setValue(numType, query.getDouble("total"));
            } else {
                dataSet.append();
                dataSet.copyRecord(query.current());
                dataSet.setValue(numType, query.getDouble("total"));
            }
        }
    }

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTranFO.class);
    }
}
