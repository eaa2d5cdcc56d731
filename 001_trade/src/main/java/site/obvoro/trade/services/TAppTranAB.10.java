package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.LastModified;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.ProdayDetailEntity;
import site.obvoro.common.core.entity.Purb;
import site.obvoro.common.core.entity.Trana2b;
import site.obvoro.common.core.entity.Trana2h;
import site.obvoro.common.crm.services.TAppCusShareBrand;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.entity.ReceiveDispatchEntity;
import site.obvoro.common.stock.entity.Tranc2bEntity;
import site.obvoro.common.stock.entity.Tranc2hEntity;

@Component
@Scope("prototype")
@LastModified(main = "王明", name = "李华", date = "2024-04-15")
public class TAppTranAB extends CustomService {

    /**
     * Builds a material-requisition slip (BA) from an effective receipt. Every BOM component of
     * every receipt line becomes a slip line, and everything runs in one transaction. Only the
     * single commit before the return persists the work, so any exception leaves nothing written.
     */
    public DataSet createBA(IHandle handle, DataRow headIn) throws DataException, ServiceExecuteException, PartNotFindException {
        try (Transaction tx = new Transaction(this)) {
            String tbNo = headIn.getString("TBNo_");
            String deptCode = headIn.getString("DeptCode_");
            DataValidateException.stopRun("进货单号不允许为空！", Utils.isEmpty(tbNo));
            DataValidateException.stopRun("领料部门为空！请重新选择！", Utils.isEmpty(deptCode));
            if ("224023".equals(handle.getCorpNo())) {
                EntityOne.open(handle, ReceiveDispatchEntity.class, new String[]{headIn.getString("RDCode_")}).isEmptyThrow(() -> new DataQueryException("选择的收发类别不存在！请重新选择！"));
            }

            // Refuses to continue while any slip that is not voided (Status_ > -1) already carries
            // this receipt number in ManageNo_. This keeps one live slip per receipt.
            this.searchBA(handle, tbNo);
            EntityOne<Trana2h> TranH = EntityOne.open(handle, Trana2h.class, (where) -> {
                where.eq("TBNo_", tbNo);
                where.eq("Status_", 1);
            }).isEmptyThrow(() -> new DataQueryException(String.format("进货单 %s 还未生效，请生效后再生成领料单！", tbNo)));
            EntityMany<Trana2b> TranB = EntityMany.open(handle, Trana2b.class, tbNo).isEmptyThrow(() -> new DataQueryException(String.format("进货单 %s 没有单身明细，无法生成领料单！", tbNo)));
            String supCode = ((Trana2h) TranH.get()).getSupCode_();
            // The supplier must exist and have an outsourcing warehouse code. That code becomes
            // the slip's warehouse and every line's CWCode_.
            String cwCode = ((SupInfoEntity) EntityOne.open(handle, SupInfoEntity.class, new String[]{supCode}).getElseThrow(() -> new DataQueryException(String.format("供应商代码 %s 对应的供应商不存在！", supCode)))).getCWCode_().orElseThrow(() -> new DataQueryException(String.format("委外供应商 %s 对应的委外仓别为空，请先在供应商资料维护委外仓别！", supCode)));
            // A second guard that also rejects a present but empty warehouse code.
            DataValidateException.stopRun(String.format("委外供应商 %s 对应的委外仓别为空，请先在供应商资料维护委外仓别！", supCode), Utils.isEmpty(cwCode));
            // Each receipt line's purchase number and purchase line are collected as a pair. They
            // are used to look up the sales order behind each line.
            List<Object[]> purNos = (List) TranB.stream().map((m) -> {
                return new Object[]{m.getPurNo_(), m.getPurIt_()};
            }).collect(Collectors.toList());
            DataSet dataPur = new DataSet();
            // The grouped IN query runs only when there are pairs. Otherwise dataPur stays empty
            // and every line gets an empty order number.
            if (!Utils.isEmpty(purNos)) {
                EntityMany<Purb> entityPur = EntityMany.open(handle, Purb.class, (where) -> {
                    where.inGroup(Arrays.asList(new String[]{"TBNo_", "It_"}), purNos);
                    where.eq("Final_", true);
                });
                dataPur = entityPur.dataSet();
            }

            String corpCode = ObvoroCommon.getBelongCorpCode(this);
            String BANo;
            // With no owning corp code the slip number comes from the plain BA sequence. Otherwise
            // it is generated under that corp code.
            if (Utils.isEmpty(corpCode)) {
                BANo = BuildTBNo.CreateOfTB(this, TBType.BA);
            } else {
                BANo = BuildTBNo.CreateOfTB(this, TBType.BA, corpCode);
            }

            // A freshly generated number must not already exist. A duplicate aborts before the
            // header insert.
            EntityOne<Tranc2hEntity> entityBAH = EntityOne.open(handle, Tranc2hEntity.class, new String[]{BANo}).isPresentThrow(() -> new DataQueryException(String.format("领料单号 %s 已存在!", BANo)));
            // The header starts unconfirmed (Status_ 0) with rate 1, zero amounts and today's
            // date. ManageNo_ points back to the receipt, which is what searchBA checks next time.
            entityBAH.orElseInsert((item) -> {
                item.setTB_(TBType.BA.name());
                item.setTBNo_(BANo);
                item.setID_(Utils.newGuid());
                item.setDeptCode_(deptCode);
                item.setStatus_(0);
                item.setExRate_(1.0D);
                item.setTOriAmount_(0.0D);
                item.setFinal_(false);
                item.setTax_(0.0D);
                item.setPayType_(1);
                item.setTBDate_(new FastDate());
                item.setCurrency_("CNY");
                item.setCostCorpNo_(corpCode);
                item.setWHCode_(cwCode);
                item.setManageNo_(tbNo);
                item.setRDCode_(headIn.getString("RDCode_"));
            });
            EntityMany<Tranc2bEntity> entityBAB = EntityMany.open(handle, Tranc2bEntity.class, new String[]{BANo});
            Iterator iterator = TranB.iterator();

            // The body runs once. It either returns after commit or throws when no lines were
            // produced.
            while (true) {
                while (iterator.hasNext()) {
                    Trana2b trana2b = (Trana2b) iterator.next();
                    String partCode = trana2b.getPartCode_();
                    double num = trana2b.getNum_();
                    String purNo = trana2b.getPurNo_();
                    int purIt = trana2b.getPurIt_();
                    String ordNo = "";
                    String ordIt = "";
                    if (dataPur.locate("TBNo_;It_", new Object[]{purNo, purIt})) {
                        ordNo = dataPur.getString("ODNo_");
                        ordIt = dataPur.getString("ODIt_");
                    }

                    // Effectively final copies so the lambdas below can use the order values.
                    String ordNo1 = ordNo;
                    String ordIt1 = ordIt;
                    // Expands the received part into its BOM components for the received quantity
                    // and supplier. Each component row gives the Num_ to requisition.
                    DataSet dsDetail = (DataSet) PdmServices.SvrExportBOM.execute.callLocal(this, DataRow.of(new Object[]{"product", partCode, "makeNum", num, "cusCode", supCode})).getDataOutElseThrow();

                    while (dsDetail.fetch()) {
                        String BACode = dsDetail.getString("PartCode_");
                        EntityOne<PartinfoEntity> part = EntityOne.open(handle, PartinfoEntity.class, new String[]{BACode}).isEmptyThrow(() -> new PartNotFindException(BACode));
                        // Lines are merged by component plus order number. The same component from
                        // several receipt lines or BOM branches sums into one slip line instead of
                        // repeating.
                        if (entityBAB.dataSet().locate("PartCode_;OrdNo_", new Object[]{BACode, ordNo})) {
                            entityBAB.updateAll((item) -> {
                                if (item.getPartCode_().equals(BACode) && item.getOrdNo_().equals(ordNo1)) {
                                    // Quantity is kept at 4 decimals and the amount at 2. Num1_ is
                                    // the box count: for example, 12 pieces at Rate1_ 4 gives 3.0.
                                    item.setNum_(Utils.roundTo(item.getNum_() + dsDetail.getDouble("Num_"), -4));
                                    item.setNum1_(Utils.roundTo(item.getNum_() / item.getRate1_(), -4));
                                    item.setOriAmount_(Utils.roundTo(item.getNum_() * item.getOriUP_(), -2));
                                    if ("224023".equals(this.getCorpNo()) && item.getAxleNum_() != 0.0D) {
                                        item.setSingleWeight_(Utils.roundTo(item.getNum_() / item.getAxleNum_(), -2));
                                        if (((PartinfoEntity) part.get()).getVolume_() != null && ((PartinfoEntity) part.get()).getVolume_() != 0.0D) {
                                            // SingleLength_ = ceil(weight * 1000 / Volume_ *
                                            // 1000). For example, weight 2.5 and volume 500 give
                                            // 2500 / 500 * 1000 = 5000. It is skipped when the
                                            // volume is null or zero to avoid division by zero.
                                            item.setSingleLength_((double) Utils.ceil(item.getSingleWeight_() * 1000.0D / ((PartinfoEntity) part.get()).getVolume_() * 1000.0D));
                                        }
                                    }

                                }
                            });
                        } else {
                            entityBAB.insert((item) -> {
                                item.setTBNo_(BANo);
                                // Line numbers run 1, 2, 3… in insertion order. Merged components
                                // never consume a number.
                                item.setIt_(entityBAB.dataSet().size() + 1);
                                item.setPartCode_(BACode);
                                item.setCWCode_(cwCode);
                                item.setDesc_(((PartinfoEntity) part.get()).getDesc_());
                                item.setSpec_(((PartinfoEntity) part.get()).getSpec_());
                                item.setUnit_(((PartinfoEntity) part.get()).getUnit_());
                                item.setNum_(dsDetail.getDouble("Num_"));
                                // A zero box size is treated as 1, so Num1_ equals Num_ and never
                                // divides by zero.
                                item.setRate1_(((PartinfoEntity) part.get()).getBoxNum_() == 0.0D ? 1.0D : ((PartinfoEntity) part.get()).getBoxNum_());
                                item.setNum1_(Utils.roundTo(item.getNum_() / item.getRate1_(), -4));
                                item.setCostUP_(((PartinfoEntity) part.get()).getCostUP_());
                                item.setOriUP_(((PartinfoEntity) part.get()).getInUP_());
                                // Records the component's current stock in the outsourcing
                                // warehouse at the time of creation.
                                item.setCurStock_(GetStockDetail.getStockNum(this, BACode, cwCode));
                                item.setOriAmount_(Utils.roundTo(item.getNum_() * item.getOriUP_(), -2));
                                item.setOrdNo_(ordNo1);
                                // 未关联订单时单序为空，按 0 处理
                                item.setOrdIt_(Utils.isEmpty(ordIt1) ? 0 : Integer.valueOf(ordIt1));
                                item.setProcCode_(dsDetail.getString("ProcCode_"));
                                item.setRemark_(dsDetail.getString("Remark_"));
                                if ("224023".equals(this.getCorpNo())) {
                                    // Only for this corp are the axle count and the derived
                                    // per-axle weight and length filled. A zero axle count leaves
                                    // them unset.
                                    item.setAxleNum_(dsDetail.getDouble("AxleNum_"));
                                    if (item.getAxleNum_() != 0.0D) {
                                        item.setSingleWeight_(Utils.roundTo(item.getNum_() / item.getAxleNum_(), -2));
                                        if (((PartinfoEntity) part.get()).getVolume_() != null && ((PartinfoEntity) part.get()).getVolume_() != 0.0D) {
                                            item.setSingleLength_((double) Utils.ceil(item.getSingleWeight_() * 1000.0D / ((PartinfoEntity) part.get()).getVolume_() * 1000.0D));
                                        }
                                    }

                                }
                            });
                        }
                    }
                }

                // An empty slip is rejected. Commit is never reached, so the header insert is not
                // kept.
                if (entityBAB.dataSet().eof()) {
                    throw new DataQueryException("该进货单没有可生成领料单的明细！");
                }

                tx.commit();
                // Returns the new header with state 1 as the caller's success signal.
                return entityBAH.dataSet().setState(1);
            }
        }
    }

    /**
     * HTML link in the message lets the user open the blocking slip directly.
     */
    private void searchBA(IHandle handle, String tbNo) throws DataValidateException {
        EntityOne<Tranc2hEntity> entityBA = EntityOne.open(handle, Tranc2hEntity.class, (where) -> {
            where.eq("ManageNo_", tbNo);
            where.gt("Status_", -1);
        });
        if (entityBA.isPresent()) {
            StringBuilder msg = new StringBuilder("该进货单已生成如下领料单，请先将该领料单作废：");
            msg.append(String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", ((Tranc2hEntity) entityBA.get()).getTBNo_(), ((Tranc2hEntity) entityBA.get()).getTBNo_()));
            throw new DataValidateException(msg.toString());
        }
    }

    public DataSet deleteProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException {

        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));

        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("料号不允许为空！", Utils.isEmpty(partCode));

        // Deletes every detail row for the document and part. When OrdNo_ is given, only that
        // order's rows are deleted; otherwise all orders for the part go.
        EntityMany.open(handle, ProdayDetailEntity.class, (where) -> {
            where.eq("TBNo_", tbNo).eq("PartCode_", partCode);
            if (headIn.hasValue("OrdNo_")) {
                where.eq("OrdNo_", headIn.getString("OrdNo_"));
            }
        }).deleteAll();

        return new DataSet().setOk();
    }


    @DataValidates({
            @DataValidate(value = "TBNo_", name = "单据编号"),
            @DataValidate(value = "It_", name = "单序")})
    public boolean copyBody(IHandle handle, DataRow headIn) throws DataException, ServiceException {
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");

        // 获取数据
        dataIn().head().setValue("TBNo_", tbNo);
        download();
        DataSet dataOut = dataOut();

        // 检查赠品是否存在
        Map<String, List<DataRow>> map = dataOut.records().stream().collect(Collectors.groupingBy(item -> String.join("`", item.getString("PartCode_"), item.getBoolean("IsFree_") ? "true" : "false")));

        // 复制当前记录给一个新变量
        DataRow copyRow = new DataRow();

        // first() before fetch() so the scan starts from the first row whatever the cursor
        // position after download.
        dataOut.first();
        while (dataOut.fetch()) {
            if (dataOut.getInt("It_") == it) {
                if (dataOut.getBoolean("IsFree_")) {
                    throw new DataQueryException("赠品不允许复制");
                }

                // Looks up the gift group of the copied line's part. Any hit blocks the copy and
                // reports that gift's line number.
                List<DataRow> records = map.get(String.join("`", dataOut.getString("PartCode_"), "true"));
                if (records != null && records.size() > 0) {
                    DataRow record = records.get(0);
                    throw new DataQueryException(String.format("商品编号：%s 已存在赠品，赠品序为：%s", record.getString("PartCode_"), record.getInt("It_")));
                }

                DataRow dataRow = dataOut.current();
                copyRow.copyValues(dataRow);

                copyRow.setValue("It_", it + 1);

                // The copy starts with quantity 1, zero amount and no purchase link. It is
                // therefore a new, unlinked line rather than a second claim on the same purchase.
                copyRow.setValue("Num_", 1);
                copyRow.setValue("Num1_", 1);
                copyRow.setValue("SpareNum_", 1);
                copyRow.setValue("OriAmount_", 0);
                copyRow.setValue("PurNo_", null);
                copyRow.setValue("PurIt_", 0);
            } else if (dataOut.getInt("It_") > it) {
                // Lines after the copied one move up by one to free the slot It_ + 1.
                dataOut.setValue("It_", dataOut.getInt("It_") + 1);
            }
        }
        dataOut.append().copyRecord(copyRow);

        // Sorting by number puts the appended copy back between its neighbours before saving.
        dataOut.setSort(new String[]{"TBNo_", "It_"});

        // Save goes through modify() with the rebuilt body and the downloaded header.
        dataIn().appendDataSet(dataOut);
        dataIn().head().copyValues(dataOut.head());

        this.modify();

        return true;
    }


    @DataValidate(value = "RemoteCorpNo_", message = "云仓供应商不允许为空")
    public DataSet searchOSToAB(IHandle handle, DataRow headIn) throws DataValidateException {

        // 获取云仓供应商
        String remoteCorpNo = headIn.getString("RemoteCorpNo_").split("`")[1];
        headIn.setValue("CusCorpNo_", getCorpNo());

        // 根据供应商获取客户代码
        String supCusCode = TAppCusShareBrand.GetMyCusCode(handle, remoteCorpNo);
        headIn.setValue("CusCode_", supCusCode);

        // 远程获取数据
        ServiceSign svr = CsmServices.SvrTranOS.searchOSToAB.callRemote(new RemoteToken(this, remoteCorpNo), headIn);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }

        DataSet dataOut = svr.dataOut();

        // 领退料则不需要过滤
        if (!headIn.getBoolean("IsReturn_")) {
            // Drops remote documents already referenced by a receipt that is not voided. Each row
            // costs one query.
            while (dataOut.fetch()) {
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select h.TBNo_ from %s h", "TranA2H");
                ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
                // The remote document number is passed through safeString because it is spliced
                // into the SQL text.
                ds.add("where b.CorpNo_='%s' and b.SupBCNo_='%s'", handle.getCorpNo(), Utils.safeString(dataOut.getString("TBNo_")));
                ds.add("and h.Status_>-1");
                // Only existence matters, so one row is enough.
                ds.setMaximum(1);
                ds.openReadonly();

                if (!ds.eof()) {
                    // 排除掉已使用了的单据
                    dataOut.delete();
                }
            }
        }

        return dataOut.setOk();
    }

    @DataValidate(value = "RemoteCorpNo_", message = "云仓供应商不允许为空")
    public DataSet searchOSDetail(IHandle handle, DataRow headIn) throws DataValidateException {

        // 获取云仓供应商
        String remoteCorpNo = headIn.getString("RemoteCorpNo_").split("`")[1];
        headIn.setValue("CusCorpNo_", getCorpNo());

        // 根据供应商获取客户代码
        String supCusCode = TAppCusShareBrand.GetMyCusCode(handle, remoteCorpNo);
        headIn.setValue("CusCode_", supCusCode);

        // 远程获取数据
        ServiceSign svr = CsmServices.SvrTranOS.searchOSDetail.callRemote(new RemoteToken(this, remoteCorpNo), headIn);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }

        DataSet dataOut = svr.dataOut();

        // 领退料则不需要过滤
        if (!headIn.getBoolean("IsReturn_")) {
            // Per line: removes remote lines already consumed by a confirmed receipt line with the
            // same document and line number.
            while (dataOut.fetch()) {
                EntityMany<Trana2b> entityMany = EntityMany.open(handle, Trana2b.class, (where) -> {
                    where.eq("SupBCNo_", dataOut.getString("TBNo_"));
                    where.eq("SupBCIt_", dataOut.getInt("It_"));
                    where.eq("Final_", true);
                });
                if (entityMany.isPresent()) {
                    dataOut.delete();
                }
            }
        }

        return dataOut.setOk();
    }
}
