/*
 * Manages logistics quote documents, each a head row (logistics company, date, Status_, Final_)
 * plus body rows that give a unit price per province, city and optional district. Body rows are
 * keyed by document number and a sequence It_, which appendBody extends through getMaxIt_ and
 * deleteBody closes up after a removal. updateStatus moves a head between 0, 1 (confirmed) and -1
 * (voided). Confirming sets Final_ on the head and all body rows, and searchLogisticsQuote returns
 * prices only from heads that are both Final_ and Status_ 1. Several operations check rights under
 * "base.product.manage" before changing anything.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.trade.entity.LogisticsQuoteBEntity;
import site.obvoro.trade.entity.LogisticsQuoteHEntity;

@Component
@Description(value = "物流报价单")
public class SvrLogisticsQuote implements IService {

    /**
     * Throws TBNoNotFindException when no head matches TBNo_; otherwise builds one DataSet whose
     * head holds the stored head fields plus resolved user names, and whose records are every body
     * row of the same number.
     */
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        EntityOne<LogisticsQuoteHEntity> entityH = EntityOne.open(handle, LogisticsQuoteHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));

        DataSet dataOut = new DataSet();
        // Copies from the current row of the opened head entity, so the output head mirrors the
        // stored columns exactly.
        dataOut.head().copyValues(entityH.dataSet().current());
        dataOut.head().setValue("AppName", UserList.getName(entityH.get().getAppUser_()));
        dataOut.head().setValue("UpdateName", UserList.getName(entityH.get().getUpdateUser_()));
        EntityMany<LogisticsQuoteBEntity> entityB = EntityMany.open(handle, LogisticsQuoteBEntity.class, tbNo);
        dataOut.appendDataSet(entityB.dataSet());
        return dataOut.setState(1);
    }

    /**
     * Fails soft on missing insert rights: it returns state 0 with a message instead of throwing,
     * so callers must check the state.
     */
    @Description(value = "新增报价单")
    @DataValidate(value = "Logistics_", name = "物流公司")
    public DataSet append(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException {
        if (!SecurityPolice.check(handle, "base.product.manage", "insert")) {
            return new DataSet().setState(0).setMessage("权限不足，您没有物流报价单新增权限");
        }
        // The number comes from the WL series; isPresentThrow rejects it if a head already exists,
        // so orElseInsert below always takes its insert branch.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.WL);
        EntityOne<LogisticsQuoteHEntity> lqH = EntityOne.open(handle, LogisticsQuoteHEntity.class, tbNo)
                .isPresentThrow(() -> new WorkingException("单号已存在！"));
        lqH.orElseInsert(item -> {
            item.setCorpNo_(handle.getCorpNo());
            item.setLogistics_(headIn.getString("Logistics_"));
            item.setFinal_(false);
            item.setTBDate_(new FastDate());
            item.setTBNo_(tbNo);
        });
        // Returns the dataset of the newly inserted head, which carries the generated TBNo_ back
        // to the caller.
        return lqH.dataSet().setState(1);
    }

    /**
     * Reads lower-case keys "tbNo" and "it", unlike the "TBNo_" used elsewhere in this class.
     */
    @Description("删除报价单")
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws WorkingException {
        String tbNo = headIn.getString("tbNo");
        String it = headIn.getString("it");
        EntityOne<LogisticsQuoteBEntity> entity =
                EntityOne.open(handle, LogisticsQuoteBEntity.class, tbNo, it)
                        .isEmptyThrow(() -> new WorkingException(String.format("%s 单号不存在", tbNo)));
        entity.delete();

        // Opened after the delete, so the removed row is not included; each later row moves down
        // by one to keep the sequence gapless. Example: rows 1,2,3,4, delete 2, then rows 3 and 4
        // become 2 and 3.
        EntityMany<LogisticsQuoteBEntity> bMany = EntityMany.open(handle, LogisticsQuoteBEntity.class, sqlWhere -> {
            sqlWhere.eq("TBNo_", tbNo);
            sqlWhere.gt("It_", it);
        });
        if (bMany.isPresent()) {
            bMany.updateAll(item -> {
                item.setIt_(item.getIt_() - 1);
            });
        }
        // Returns the deleted row's dataset marked with disableStorage.
        return entity.dataSet().setState(1).disableStorage();
    }

    @Description("根据条件查询报价单")
    public DataSet search(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("tbNo");
        FastDate dateFrom = headIn.getFastDate("dateFrom");
        FastDate dateTo = headIn.getFastDate("dateTo");
        String logistics = headIn.getString("Logistics_");

        EntityMany<LogisticsQuoteHEntity> query = EntityMany.open(handle, LogisticsQuoteHEntity.class, sqlWhere -> {
            if (!Utils.isEmpty(tbNo)) {
                sqlWhere.like("TBNo_", tbNo);
            }
            if (!Utils.isEmpty(logistics)) {
                sqlWhere.like("Logistics_", logistics);
            }
            // Status_ filters only when supplied: any value above -2 must match exactly, while -2
            // or lower means every non-voided head via Status_ > -1. Example: Status_ = -2 returns
            // statuses 0 and 1.
            if (headIn.hasValue("Status_")) {
                int status = headIn.getInt("Status_");
                if (status > -2) {
                    sqlWhere.eq("Status_", status);
                } else {
                    sqlWhere.gt("Status_", -1);
                }
            }
            // The date range is applied on every call, whatever else is given.
            sqlWhere.between("TBDate_", dateFrom, dateTo);
        });
        return query.dataSet().setState(1).disableStorage();
    }

    /**
     * Price lookup across quotes: joins head and body on CorpNo_ and TBNo_, limited to the current
     * corporation and to heads with Final_ = 1 and Status_ = 1. Logistics_ is a LIKE match, while
     * Area1_ and Area2_ must match exactly.
     */
    public DataSet searchLogisticsQuote(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBDate_,h.TBNo_,h.Logistics_,b.Area1_,b.Area2_,b.OriUP_ from %s h", "t_logistics_quote_h");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_logistics_quote_b");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("Logistics_")) {
            where.like("Logistics_", headIn.getString("Logistics_"));
        }
        if (headIn.hasValue("Area1_")) {
            where.eq("Area1_", headIn.getString("Area1_"));
        }
        if (headIn.hasValue("Area2_")) {
            where.eq("Area2_", headIn.getString("Area2_"));
        }
        where.eq("h.Final_", 1);
        where.eq("h.Status_", 1);
        where.build();
        // In SQL, "desc" binds only to UpdateDate_, so dates run oldest first, and within one date
        // the most recently updated row comes first.
        query.add("order by h.TBDate_,h.UpdateDate_ desc");
        query.open();
        query.disableStorage();
        return query.setState(1);
    }

    /**
     * Reuses a head for the same company dated today with Status_ 0 when one exists, and inserts a
     * new head only when none does.
     */
    @Description(value = "excel导入添加单头")
    public DataSet appendHead(IHandle handle, DataRow headIn) {
        String logistics = headIn.getString("Logistics_");
        FastDate tbDate = new FastDate();

        EntityMany<LogisticsQuoteHEntity> query = EntityMany.open(handle, LogisticsQuoteHEntity.class, where -> {
            where.eq("Logistics_", logistics);
            where.eq("TBDate_", tbDate);
            where.eq("Status_", 0);
        });
        // The number is drawn before the existence check but is stored only in the insert branch.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.WL);
        if (query.isEmpty()) {
            query.insert(item -> {
                item.setCorpNo_(handle.getCorpNo());
                item.setLogistics_(logistics);
                item.setFinal_(false);
                item.setTBDate_(tbDate);
                item.setTBNo_(tbNo);
            });
        }
        // Returns either the matching existing heads or the single new one, so the caller gets a
        // head to attach imported rows to.
        return query.dataSet().setState(1).disableStorage();
    }

    @Description(value = "保存报价单")
    public DataSet Save(IHandle handle, DataSet dataIn) throws TBNoNotFindException, WorkingException {
        DataSet dataOut = new DataSet();
        if (!SecurityPolice.check(handle, "base.product.manage", "update")) {
            return dataOut.setState(0).setMessage("权限不足，您没有物流报价单修改权限");
        }
        DataRow head = dataIn.head();
        // Judges Final_ from the submitted head, not the stored one, and throws rather than
        // returning state 0.
        if (head.getBoolean("Final_")) {
            throw new WorkingException("调用错误，不能保存已生效的数据！");
        }

        try (Transaction tx = new Transaction(handle)) {
            String tbNo = head.getString("TBNo_");
            EntityOne<LogisticsQuoteHEntity> entityH = EntityOne.open(handle, LogisticsQuoteHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            // Only Logistics_, TBDate_, ManageNo_ and Remark_ are taken from the input; other head
            // columns keep their stored values.
            entityH.update(item -> {
                item.setLogistics_(head.getString("Logistics_"));
                item.setTBDate_(head.getFastDate("TBDate_"));
                item.setManageNo_(head.getString("ManageNo_"));
                item.setRemark_(head.getString("Remark_"));
            });

            EntityMany<LogisticsQuoteBEntity> entityB = EntityMany.open(handle, LogisticsQuoteBEntity.class, tbNo);

            // Indexes the incoming rows by It_; Collectors.toMap throws IllegalStateException if
            // two rows share an It_.
            Map<Integer, DataRow> headInMap = dataIn.records().stream().collect(Collectors.toMap(k -> k.getInt("It_"), k -> k));
            // Checks every incoming It_ against the stored rows first, so an unknown sequence
            // aborts before commit and no body row is updated.
            dataIn.records().stream().map(item -> item.getInt("It_")).forEach(it -> {
                if (!entityB.dataSet().locate("It_", it)) {
                    throw new RuntimeException(String.format("找不到序号为 %s 的记录", it));
                }
            });
            // Only OriUP_ and Remark_ change; stored rows with no matching incoming It_ pass
            // through untouched.
            entityB.updateAll(item -> {
                if (headInMap.get(item.getIt_()) != null) {
                    item.setOriUP_(headInMap.get(item.getIt_()).getDouble("OriUP_"));
                    item.setRemark_(headInMap.get(item.getIt_()).getString("Remark_"));
                }
            });
            tx.commit();
        }
        return dataOut.disableStorage().setState(1);
    }

    /**
     * Adds a price row, or updates it in place when the same document already has a row for that
     * province, city and district.
     */
    @Description("添加报价单身")
    @DataValidates({
            @DataValidate(value = "TBNo_", name = "单号"),
            @DataValidate(value = "Area2_", name = "城市", message = "请选择城市！"),
            @DataValidate(value = "Area1_", name = "省份", message = "请选择省份！"),
            @DataValidate(value = "OriUP_", name = "单价")
    })
    public DataSet appendBody(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        EntityOne<LogisticsQuoteBEntity> entityB = EntityOne.open(handle, LogisticsQuoteBEntity.class, sqlWhere -> {
            sqlWhere.eq("TBNo_", tbNo);
            sqlWhere.eq("Area1_", headIn.getString("Area1_"));
            sqlWhere.eq("Area2_", headIn.getString("Area2_"));
            // A missing Area3_ or the "请选择" placeholder means no district, matched against rows
            // whose Area3_ is null or empty.
            if (headIn.hasValue("Area3_") && !"请选择".equals(headIn.getString("Area3_"))) {
                sqlWhere.eq("Area3_", headIn.getString("Area3_"));
            } else {
                sqlWhere.AND().eq("Area3_", null).or().eq("Area3_", "");
            }
        });
        if (entityB.isPresent()) {
            entityB.update(item -> {
                item.setOriUP_(headIn.getDouble("OriUP_"));
                item.setRemark_(headIn.getString("Remark_"));
            });
        } else {
            // Runs only when no row matched, so a new It_ is taken just for real inserts.
            entityB.orElseInsert(item -> {
                item.setCorpNo_(handle.getCorpNo());
                item.setTBNo_(headIn.getString("TBNo_"));
                item.setArea1_(headIn.getString("Area1_"));
                item.setArea2_(headIn.getString("Area2_"));
                // Uses the same condition as the lookup, so a placeholder district is left unset
                // and later calls find the row through the null/empty branch.
                if (headIn.hasValue("Area3_") && !"请选择".equals(headIn.getString("Area3_"))) {
                    item.setArea3_(headIn.getString("Area3_"));
                }
                item.setFinal_(false);
                item.setOriUP_(headIn.getDouble("OriUP_"));
                item.setIt_(getMaxIt_(handle, headIn.getString("TBNo_")));
                item.setRemark_(headIn.getString("Remark_"));
            });
        }
        return entityB.dataSet().setState(1).disableStorage();
    }

    /**
     * Returns the next free sequence for a document within the current corporation: one plus the
     * stored maximum. Example: rows 1 to 3 give 4.
     */
    private Integer getMaxIt_(IHandle handle, String tbNo) {
        // Starts at 1, so if the query yields no row the first sequence is 1.
        int maxIt_ = 1;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select max(it_) as maxIt_ from %s", "t_logistics_quote_b");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("TBNo_", tbNo);
        where.build();
        query.open();
        if (!query.eof()) {
            maxIt_ += query.getInt("maxIt_");
        }
        return maxIt_;
    }

    /**
     * Dispatches on the requested target status and commits only after the chosen helper returns
     * without throwing.
     */
    @Description("更新状态")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        try (Transaction tx = new Transaction(handle)) {
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            EntityOne<LogisticsQuoteHEntity> entityH = EntityOne.open(handle, LogisticsQuoteHEntity.class, tbNo);
            EntityMany<LogisticsQuoteBEntity> entityB = EntityMany.open(handle, LogisticsQuoteBEntity.class, tbNo);
            // Target -1 voids, 0 reverts a confirmed quote and 1 confirms; any other value throws
            // WorkingException.
            switch (status) {
                case -1:
                    //草稿转废单
                    updateStatus3(handle, entityH, entityB, tbNo);
                    break;
                case 0:
                    //确认转撤销
                    updateStatus0(handle, entityH, entityB, tbNo);
                    break;
                case 1:
                    //草稿转确认
                    updateStatus1(handle, entityH, entityB, tbNo);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            tx.commit();
            return entityH.dataSet().setState(1).disableStorage();
        }
    }

    /**
     * Handles target -1. Needs recycle rights, rejects a head that is already voided or Final_,
     * and changes only the head status, leaving body rows as they are.
     */
    private void updateStatus3(IHandle handle, EntityOne<LogisticsQuoteHEntity> entityH, EntityMany<LogisticsQuoteBEntity> entityB, String tbNo) throws DataValidateException, WorkingException {
        PassportRecord ps = new PassportRecord(handle, "base.product.manage");
        DataValidateException.stopRun("您没有物流报价单作废权限，不允许作废！", !ps.isRecycle());
        if (entityH.get().getStatus_() == -1) {
            throw new WorkingException("不可以重复作废单据！");
        }
        if (entityH.get().getFinal_()) {
            throw new WorkingException("您不可以直接作废已生效的单据！");
        }

        entityH.update(item -> item.setStatus_(-1));
        String tempStr = String.format("%s 作废了草稿状态的物流报价单 %s", handle.getSession().getUserName(), tbNo);
        // Records the action in the one-year history log together with the acting user's name.
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * Confirms a quote. Needs finish rights and rejects a head already at 1 or -1, as well as a
     * head with no body rows.
     */
    private void updateStatus1(IHandle handle, EntityOne<LogisticsQuoteHEntity> entityH, EntityMany<LogisticsQuoteBEntity> entityB, String tbNo) throws DataValidateException {
        PassportRecord ps = new PassportRecord(handle, "base.product.manage");
        DataValidateException.stopRun("您没有物流报价单生效权限，不允许生效！", !ps.isFinish());
        DataValidateException.stopRun("不可以重复确认单据！", entityH.get().getStatus_() == 1);
        DataValidateException.stopRun("单据已作废，不允许确认单据！", entityH.get().getStatus_() == -1);
        DataValidateException.stopRun("单身记录为空，不允许确认单据！", entityB.isEmpty());

        // Setting Status_ 1 and Final_ together is what lets searchLogisticsQuote return this
        // quote's prices.
        entityH.update(item -> {
            item.setStatus_(1);
            item.setFinal_(true);
        });
        // Body rows get Final_ too, keeping them in step with the head.
        entityB.updateAll(item -> {
            item.setFinal_(true);
        });

        String tempStr = String.format("%s 确认了草稿状态的物流报价单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * Reverts a confirmed quote to 0. Needs cancel rights and rejects heads already at 0, or
     * voided ones, whose message reports the last update date and user.
     */
    private void updateStatus0(IHandle handle, EntityOne<LogisticsQuoteHEntity> entityH, EntityMany<LogisticsQuoteBEntity> entityB, String tbNo) throws DataValidateException, WorkingException {
        PassportRecord ps = new PassportRecord(handle, "base.product.manage");
        DataValidateException.stopRun("您没有物流报价单撤销权限，不允许撤销！", !ps.isCancel());
        if (entityH.get().getStatus_() == 0) {
            throw new WorkingException("不可以重复撤消单据！");
        }
        if (entityH.get().getStatus_() == -1) {
            throw new WorkingException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", entityH.get().getUpdateDate_(), entityH.get().getUpdateUser_()));
        }

        // Clears Final_ on the head and, below, on every body row, so the quote drops out of
        // searchLogisticsQuote and can be confirmed again.
        entityH.update(item -> {
            item.setStatus_(0);
            item.setFinal_(false);
        });
        entityB.updateAll(item -> {
            item.setFinal_(false);
        });
        String tempStr = String.format("%s 撤销了确认状态的物流报价单 %s", handle.getSession().getUserName(), tbNo);
        // Logs the revert to the one-year history with the user and document number.
        HistoryLevel.Year1.append(handle, tempStr);
    }
}
