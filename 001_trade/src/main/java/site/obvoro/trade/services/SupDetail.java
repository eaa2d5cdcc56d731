/*
 * Merges the body rows of several queued purchase documents into the first one queued. A caller
 * runs init to take over a session, queues each MergeDADetail with addMergeDADetail, may set flags
 * on the row from getHeadIn, and then calls execute. execute takes the first queued document as
 * the target. For each item of the other documents, it logs the item, then either adds its
 * quantities and amounts into a matching target row or appends a copy of it. It then re-points
 * linked records to the target row through a local service and deletes the item from its source
 * document. Every document is saved, and the target document number is returned.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.PurLog;
import site.obvoro.common.trade.purchase.PurLogType;

// 合并明细用
public class SupDetail extends Handle {
    /**
     * Queue of documents to merge. execute removes the first entry as the merge target, so from
     * that point the list holds only the source documents.
     */
    List<MergeDADetail> detailList = new ArrayList<>();
    /**
     * Input flags for execute, of which only MergeTBNotMergeNum is read. When it is true, rows
     * must also match on ODManageNo_, and the target is re-sorted at the end.
     */
    DataRow headIn = new DataRow();

    /**
     * Takes over the caller's session, so corp number checks, queries and local service calls
     * below all run under it. Call this before execute.
     */
    public void init(IHandle handle) {
        setSession(handle.getSession());
    }

    public void addMergeDADetail(MergeDADetail dadetail) {
        detailList.add(dadetail);
    }

    public DataRow getHeadIn() {
        return headIn;
    }

    public String execute() throws ServiceException, DataException {
        // An empty queue would leave nothing to remove as the target, so it is rejected before any
        // work.
        if (detailList.size() == 0) {
            throw new WorkingException("调用错误, 单号列表不应为空");
        }

        // Only for corp 222019: each leading document whose body TBNo_ starts with the DB type
        // must have MakeToDA_ set on its head. The scan stops at the first document that does not
        // start with DB. For the order [DB, normal, DB], only the first is checked.
        if ("222019".equals(getCorpNo())) {
            // 遇到非委外采购单即停止检查
            for (MergeDADetail detail : detailList) {
                if (!detail.getTranB().getString("TBNo_").startsWith(TBType.DB.name())) {
                    break;
                }
                if (!detail.getTranH().getBoolean("MakeToDA_")) {
                    throw new WorkingException(String.format(
                            "存在单号%s不是按采购计划生成，不允许合并",
                            detail.getTranB().getString("TBNo_")));
                }
            }
        }

        // Removing the target from the queue keeps the later loop from merging the target into
        // itself.
        MergeDADetail detail = detailList.remove(0);
        MysqlQuery cdsTargetB = detail.getTranB();
        MysqlQuery cdsTargetH = detail.getTranH();

        // For corp 222019, each target row's Remark_ gains "<second '/' segment of
        // ManageNo_>,数量:<qty>" unless the remark already contains that segment. For example,
        // ManageNo_ "A/B2" with qty 5.0 appends "B2,数量:5.0".
        if ("222019".equals(getCorpNo())) {
            // 将附加信息合并
            String manageNo = cdsTargetH.getString("ManageNo_");
            String makeNo = cdsTargetH.getString("MakeNo_");

            // Each target row is looked up with its own part code.
            if (!Utils.isEmpty(manageNo)) {
                cdsTargetB.first();
                while (cdsTargetB.fetch()) {
                    String partCode = cdsTargetB.getString("PartCode_");
                    // 查询 MakeListB
                    double qty = searchMakelistb(makeNo, partCode);

                    String[] split = manageNo.split("/");
                    // A ManageNo_ with no "/" splits into one element, so nothing is appended.
                    if (split.length > 1) {
                        String quantityNote = String.format("%s,数量:%s", split[1], qty);
                        if (!cdsTargetB.getString("Remark_").contains(split[1])) {
                            cdsTargetB.edit();
                            String remark = cdsTargetB.getString("Remark_") + quantityNote;
                            // Remark_ is held to 200 characters. A longer text is replaced by what
                            // Utils.copy(remark, 1, 197) returns, followed by "...".
                            if (remark.length() > 200) {
                                cdsTargetB.setValue("Remark_", Utils.copy(remark, 1, 197) + "...");
                            } else {
                                cdsTargetB.setValue("Remark_", remark);
                            }
                            cdsTargetB.post();
                        }
                    }
                }
            }
        }

        boolean mergeTBNotMergeNum =
                headIn.getBoolean("MergeTBNotMergeNum");
        String manageNo = cdsTargetH.getString("ManageNo_");

        // Fills ODManageNo_ on target rows that lack it with the target head's ManageNo_. This
        // lets locate compare each row with the ManageNo_ of the source head.
        if (mergeTBNotMergeNum) {
            // 把主表的附加单号，更新到明细中，将明细记录中没有附加字段的明细更新上
            cdsTargetB.first();
            while (cdsTargetB.fetch()) {
                if (!cdsTargetB.current().hasValue("ODManageNo_")) {
                    cdsTargetB.edit();
                    cdsTargetB.setValue("ODManageNo_", manageNo);
                    cdsTargetB.post();
                }
            }
        }

        // 第一个单据以外的其它单据
        for (MergeDADetail dadetail : detailList) {
            // The source body is rewound before its items are processed. Each item is logged,
            // merged into the target, relinked, and then deleted from the source.
            MysqlQuery tranH = dadetail.getTranH();
            dadetail.getTranB().first();
            for (DataRow rs : dadetail.getItems()) {
                String partCode = rs.getString("PartCode_");
                String tbNo = rs.getString("TBNo_");
                String it = rs.getString("It_");

                // The log type and text depend on whether the item's TBNo_ starts with DB. The
                // item's Num_ is logged with 0 as the second amount.
                if (rs.getString("TBNo_").startsWith(TBType.DB.name())) { // 采购计划转委外采购单
                    PurLog.SavePurLog(this, PurLogType.委外采购审核, tbNo, rs.getString("PartCode_"),
                            rs.getDouble("Num_"), 0f, String.format("合并委外采购明细后删除 %s-%s 委外采购明细", tbNo, it));
                } else { // 普通请购转采购单
                    PurLog.SavePurLog(this, PurLogType.请购审核, tbNo, rs.getString("PartCode_"),
                            rs.getDouble("Num_"), 0f, String.format("合并采购明细后删除 %s-%s 采购明细", tbNo, it));
                }
                // 查询 cdsTarget 中有木有 PartCode_
                boolean found = locate(cdsTargetB, partCode, rs.getDouble("SpareNum_") > 0, mergeTBNotMergeNum,
                        tranH.getString("ManageNo_"));
                // locate has left the cursor on the matching row, so the edit lands there. Num_,
                // SpareNum_, Num1_, OriAmount_ and BoxOriAmount_ are summed; for example, target
                // Num_ 10 plus item Num_ 4 gives 14.
                if (found) { // edit
                    cdsTargetB.edit();
                    cdsTargetB.setValue("Num_", cdsTargetB.getDouble("Num_") + rs.getDouble("Num_"));
                    cdsTargetB.setValue("SpareNum_", cdsTargetB.getDouble("SpareNum_") + rs.getDouble("SpareNum_"));
                    cdsTargetB.setValue("Num1_", cdsTargetB.getDouble("Num1_") + rs.getDouble("Num1_"));
                    cdsTargetB.setValue("OriAmount_",
                            cdsTargetB.getDouble("OriAmount_") + rs.getDouble("OriAmount_"));
                    cdsTargetB.setValue("BoxOriAmount_",
                            cdsTargetB.getDouble("BoxOriAmount_") + rs.getDouble("BoxOriAmount_"));
                } else { // append
                    // The appended copy takes the target's TBNo_. Its It_ is the row count after
                    // the append, so with three existing rows the new row becomes 4.
                    cdsTargetB.append();
                    cdsTargetB.copyRecord(rs);
                    cdsTargetB.setValue("TBNo_", detail.getTranH().getString("TBNo_"));
                    cdsTargetB.setValue("It_", cdsTargetB.size());

                    if (mergeTBNotMergeNum) {
                        cdsTargetB.setValue("ODManageNo_", tranH.getString("ManageNo_"));
                    }

                }

                if ("222019".equals(getCorpNo())) {// 将附加信息合并
                    // For corp 222019, the remark is rebuilt from the target remark and the item
                    // remark, each followed by "/", plus the quantity note when it is not already
                    // present. The quantity is looked up with the source head's MakeNo_.
                    StringBuilder combinedRemark = new StringBuilder();

                    String targetRemark = cdsTargetB.getString("Remark_");
                    if (!Utils.isEmpty(targetRemark)) {
                        combinedRemark.append(targetRemark).append("/");
                    }
                    String remark = rs.getString("Remark_");
                    if (!Utils.isEmpty(remark)) {
                        combinedRemark.append(remark).append("/");
                    }

                    // The shared manageNo variable is reused here to hold the source head's
                    // ManageNo_.
                    manageNo = dadetail.getTranH().getString("ManageNo_");
                    if (!Utils.isEmpty(manageNo)) {
                        String makeNo = dadetail.getTranH().getString("MakeNo_");
                        // 查询 MakeListB
                        double qty = searchMakelistb(makeNo, partCode);

                        String[] split = manageNo.split("/");
                        if (split.length > 1) {
                            String quantityNote = String.format("%s,数量:%s", split[1], qty);
                            if (!combinedRemark.toString().contains(quantityNote)) {
                                combinedRemark.append(quantityNote);
                            }
                        }
                    }
                    // Over 200 characters, each "/" segment is cut to the text before its first
                    // comma and the pieces are joined with "/". For example, "X,数量:2.0/Y/" becomes
                    // "X/Y/". The 200-character cap then applies again.
                    if (combinedRemark.length() > 200) {
                        StringBuilder shortRemark = new StringBuilder();
                        String[] arr = combinedRemark.toString().split("/");
                        for (String segment : arr) {
                            String[] temp = segment.split(",");
                            if (temp.length > 0) {
                                shortRemark.append(temp[0]).append("/");
                            }
                        }
                        if (shortRemark.length() > 200) {
                            cdsTargetB.setValue("Remark_", Utils.copy(shortRemark.toString(), 1, 197) + "...");
                        } else {
                            cdsTargetB.setValue("Remark_", shortRemark.toString());
                        }
                    } else {
                        cdsTargetB.setValue("Remark_", combinedRemark.toString());
                    }
                } else if ("204017".equals(getCorpNo()) ||
                        "204020".equals(getCorpNo())) {
                    // 不做任何处理
                } else if (!Utils.isEmpty(dadetail.getTranH().getString("ManageNo_"))) {
                    // 将附加号码合并到备注
                    String remarkWithManageNo = cdsTargetB.getString("Remark_") + "," + dadetail.getTranH().getString("ManageNo_");
                    // Corps other than 222019, 204017 and 204020 append ",<source ManageNo_>" to
                    // Remark_ when the source head has one, with the same 200-character cap.
                    if (remarkWithManageNo.length() > 200) {
                        cdsTargetB.setValue("Remark_", Utils.copy(remarkWithManageNo, 1, 197) + "...");
                    } else {
                        cdsTargetB.setValue("Remark_", remarkWithManageNo);
                    }
                }

                // One post commits the edit or append together with any remark change.
                cdsTargetB.post();

                // 修改託付子项
                DataRow changeNoRow = DataRow.of(
                        "TBNo_", rs.getString("TBNo_"),
                        "It_", rs.getInt("It_"),
                        "TargetTBNo_", cdsTargetB.getString("TBNo_"),
                        "TargetIt_", cdsTargetB.getInt("It_"));
                // Re-points records tied to the source TBNo_/It_ to the target row. A failed call
                // stops the run with the service's message.
                ServiceSign callLocal = TradeServices.SvrTranFA.changeObjNo
                        .callLocal(this, changeNoRow);
                DataValidateException.stopRun(callLocal.message(), callLocal.isFail());

                // 删除当前行采购明细
                MysqlQuery dsTranB = dadetail.getTranB();
                // The moved item is deleted from its source body only when a row with the same It_
                // is found there.
                if (dsTranB.locate("It_", it))
                    dsTranB.delete();
            }
            // Each source document is saved once all its items have been moved.
            dadetail.save();
        }
        // The target is saved after all sources, so it holds every merged and appended row.
        detail.save();
        // Asks the sort service to reorder the target document's rows by the listed fields.
        if (mergeTBNotMergeNum) { // 将合并的单据，且再次根据设定的排序再次排序
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBNo_", cdsTargetH.getString("TBNo_"));
            dataRow.setValue("sortFields", "Class1_,Class2_,Class3_,Desc_,Spec_");

            ServiceSign callLocal = TradeServices.TAppTranDA.partDescSpecSort
                    .callLocal(this, dataRow);
            DataValidateException.stopRun(callLocal.message(), callLocal.isFail());

        }
        return detail.getTranH().getString("TBNo_");
    }

    // 在ds中定位是否存在有partCode_的记录, 检查备件及原主表附加单号是否一致
    private boolean locate(MysqlQuery ds, String partCode, boolean isSpare, boolean mergeTBNotMergeNum,
            String manageNo) {
        // Scans from the first row. A match needs the same PartCode_ and the same spare status
        // (SpareNum_ > 0 or not). Without the flag, the first match wins; with it, ODManageNo_
        // must also equal manageNo. On a match, the cursor stays on that row for the caller.
        ds.first();
        while (ds.fetch()) {
            boolean spare = ds.getDouble("SpareNum_") > 0;

            if (ds.getString("PartCode_").equals(partCode)
                    && spare == isSpare) {

                if (!mergeTBNotMergeNum) {
                    return true;
                }
                // 是否要合并单号
                if (ds.getString("ODManageNo_").equals(manageNo)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the first MakeListB row for this corp, order number and part. Remark_ is split on "`",
     * and its second piece is parsed as the quantity, so "abc`12" gives 12.0. The result is 0 when
     * no row exists, Remark_ is empty, or there is no "`". A non-numeric second piece makes
     * Double.parseDouble throw.
     */
    private double searchMakelistb(String makeNo, String partCode) {
        double qty = 0.0;
        MysqlQuery mq = new MysqlQuery(this);
        mq.add("select OrdNo_,PartCode_,Remark_ from %s", "MakeListB");
        mq.addWhere().eq("CorpNo_", getCorpNo()).eq("OrdNo_", makeNo)
                .eq("PartCode_", partCode).build();
        mq.openReadonly();
        if (!mq.eof() && !Utils.isEmpty(mq.getString("Remark_"))) {
            String[] split = mq.getString("Remark_").split("`");
            if (split.length > 1) {
                qty = Double.parseDouble(split[1]);
            }
        }
        return qty;
    }

}
