package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.local.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.MaterialReplaceEntity;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.core.entity.Ordh;
import site.obvoro.common.core.entity.Partstock;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.entity.PartreplaceEntity;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.mis.other.HistoryLevel;

@Scope("prototype")
@Component
@LastModified(main = "王明", name = "王明", date = "2024-04-09")
public class TAppTranOD extends CustomService {

    public DataSet saveRemark(IHandle handle, DataSet dataIn) {
        List<String> success = new ArrayList<>();
        List<String> error = new ArrayList<>();
        while (dataIn.fetch()) {
            // TBNo_ arrives as "order-line", for example "OD001-3"; input without a dash is
            // skipped and goes into neither list.
            String[] split = dataIn.getString("TBNo_").split("-");
            if (split.length < 2)
                continue;
            String tbNo = split[0];
            String it = split[1];

            try {
                String remark = dataIn.getString("Remark_");
                EntityOne<Ordb> open = EntityOne.open(handle, Ordb.class, new String[]{tbNo, it});
                // An unchanged remark is skipped so that it does not write a history entry or
                // count as a success.
                if (open.isEmpty() || remark.equals(open.get().getRemark_())){
                    continue;
                }
                open.update(item -> item.setRemark_(remark));
                String tempStr = String.format(
                        "%s 在 %s 修改了订单[%s-%s]备注：%s",
                        this.getUserCode(), new Datetime(), tbNo, it, remark
                );
                HistoryLevel.Year1.append(this, tempStr);
                success.add(tbNo + "-" + it);
            } catch (Exception e) {
                error.add(tbNo + "-" + it);
            }
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("success", JsonTool.toJson(success));
        if (!error.isEmpty()) {
            dataOut.head().setValue("error", JsonTool.toJson(error));
        }
        return dataOut.setOk();
    }

    public interface TAppTranOD_createMKImpl extends PluginsImpl {

        void createMKH_attachHead(DataRow head, DataSet body);

        DataRow createMKH_attachCusInfo(IHandle handle, DataSet body) throws DataException;
    }

    public boolean updateOutdateCsm() throws WorkingException {
        // All updates for every input row, plus the ERP upload, take effect only if tx.commit is
        // reached.
        try (Transaction tx = new Transaction(this)) {
            // Moves to the first row; fetch then walks each row of the input once.
            dataIn().first();
            while (dataIn().fetch()) {
                String woNo = dataIn().getString("OWNo_");
                String woIt = dataIn().getString("OWIt_");
                Set<String> set = new HashSet<>();
                EntityMany.open(this, Ordb.class, (Consumer<SqlWhere>) where -> {
                    where.eq("CusPurNo_", woNo).eq("CusPurIt_",woIt).eq("Final_", 1);
                }).updateAll(item -> {
                    item.setOutDate_(dataIn().getFastDate("OutDate_"));
                    String tempStr = String.format(
                            "%s 在 %s 变更%s-%d交期 ",
                            this.getUserCode(),
                            new Datetime(),
                            item.getTBNo_(),
                            item.getIt_()
                    );
                    HistoryLevel.Month3.append(this, tempStr);
                    set.add(item.getTBNo_());
                    // Writes the last matched order line back onto the current input row, and that
                    // row is what is uploaded to SyncERP below.
                    dataIn().setValue("TBNo_", item.getTBNo_());
                    dataIn().setValue("It_", item.getIt_());
                });
                // The set holds the heads of every order line changed for this input row, so each
                // head's delivery date matches its lines.
                EntityMany<Ordh> open = EntityMany.open(this, Ordh.class, (Consumer<SqlWhere>) where -> {
                   where.in("TBNo_", set);
                });

                for (Ordh item : open) {
                    // Checked against each order head only after its lines were already changed;
                    // the throw leaves the transaction uncommitted, so nothing is saved.
                    if (dataIn().getFastDate("OutDate_").compareTo(item.getTBDate_()) < 0) {
                        throw new WorkingException("订单交期小于此单的单据日期，不允许执行！");
                    }
                    item.setOutDate_(dataIn().getDatetime("OutDate_"));
                    // Resetting the sync status marks the head as changed for later
                    // synchronisation.
                    item.setSyncStatus_(0);
                    item.post();
                }
            }
            SyncERP sync = new SyncERP(this);
            sync.upload(dataIn(), "UpOutDate", dataIn());
            tx.commit();
        }
        return true;
    }


    public interface TAppTranOD_downloadImpl extends PluginsImpl {

        void download_addBodyField(IHandle handle, DataRow headIn);

        void download_attachBeforeWhile(Set<String> custPurNos, String projectCode, Datetime datetime);

    }

    @DataValidate(value = "tbNos", name = "单据编号")
    public DataSet makePlanExport(IHandle handle, DataRow headIn) {
        // A comma-separated list of order numbers; the query is limited to the current
        // corporation.
        List<String> tbNoList = Arrays.asList(headIn.getString("tbNos").split(","));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select c.ShortName_ as CusName_,p.Desc_,b.Num_,b.MakeNum_,b.Unit_,b.Remark_,p.Class2_,");
        query.add("h.UpdateDate_,b.OutDate_,h.TBNo_");
        query.add("from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        query.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        query.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).in("h.TBNo_", tbNoList).build();
        query.openReadonly();
        return query.setOk();
    }

    @DataValidate(value = "TBNo_", name = "单据编号")
    public DataSet selectMaterial(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        Ordh headEntity = EntityQuery.findOne(handle, Ordh.class, tbNo)
                .orElseThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
        // Every line of the order is expanded through its first-level BOM; lines whose part has no
        // BOM add nothing.
        Set<Ordb> bodySet = EntityQuery.findMany(handle, Ordb.class, tbNo);
        DataSet dataOut = new DataSet();
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        BatchCache<Partstock> stockList = EntityQuery.findBatch(handle, Partstock.class);
        CusInfoEntity cusInfo = EntityQuery.findOne(handle, CusInfoEntity.class, headEntity.getCusCode_())
                .orElseThrow(() -> new DataQueryException("找不到客户代码：%s", headEntity.getCusCode_()));
        HashMap<String, Double> materialMap = new HashMap<>();
        for (Ordb entity : bodySet) {
            DataSet cdsTmp = Ordh.getBOML1(handle, headEntity.getCusCode_(), entity.getPartCode_());
            if (cdsTmp.eof())
                continue;
            // Replacements defined for this BOM, grouped by the original part code.
            Map<String, List<MaterialReplaceEntity>> replaceMap = EntityQuery.findMany(handle, MaterialReplaceEntity.class, cdsTmp.getString("TBNo_")).stream().collect(Collectors.groupingBy(MaterialReplaceEntity::getPart_code_));
            while (cdsTmp.fetch()) {
                String partCode = cdsTmp.getString("PartCode_");
                // Quantity per finished unit with loss added: AssNum_ 2, BaseNum_ 1, LoseRate_
                // 0.05 gives 2 / 1 * 1.05 = 2.1. A zero BaseNum_ yields infinity or NaN rather
                // than an exception.
                double assNum = cdsTmp.getDouble("AssNum_") / cdsTmp.getDouble("BaseNum_") * (1 + cdsTmp.getDouble("LoseRate_"));
                // Keyed by part code only, so when two order lines share a material the later BOM
                // row's quantity replaces the earlier one; the replacement rows added further down
                // read this map.
                materialMap.put(partCode, assNum);
                // A row is keyed by the pair (OldPartCode_, PartCode_); an empty OldPartCode_
                // marks an original BOM material, so a part used by several order lines appears
                // once.
                if (!dataOut.locate("OldPartCode_;PartCode_", "", partCode)) {
                    dataOut.append();
                    dataOut.setValue("PartCode_", partCode);
                    dataOut.setValue("OldPartCode_", "");
                    setPartInfo(dataOut, partList, stockList, cusInfo, null, partCode);
                    dataOut.setValue("AssNum_", assNum);
                    dataOut.setValue("Select_", cdsTmp.getBoolean("Select_"));
                    // Sort key: the suffix "0" puts the original part first, and its replacements,
                    // which get "1", sort directly after it.
                    dataOut.setValue("It", String.format("%s0", partCode));
                    dataOut.setValue("Remark_", cdsTmp.getString("Remark_"));
                }
                if (replaceMap.containsKey(partCode)) {
                    for (MaterialReplaceEntity replaceEntity : replaceMap.get(partCode)) {
                        if (!dataOut.locate("OldPartCode_;PartCode_", partCode, replaceEntity.getRepart_code_())) {
                            dataOut.append()
                                    .setValue("OldPartCode_", partCode)
                                    .setValue("PartCode_", replaceEntity.getRepart_code_());
                            setPartInfo(dataOut, partList, stockList, cusInfo, partCode, replaceEntity.getRepart_code_());
                            dataOut.setValue("AssNum_", assNum);
                            dataOut.setValue("It", String.format("%s1", partCode));
                        }
                    }
                }
            }
        }

        if (!Utils.isEmpty(materialMap)) {
            // Part-level replacements are looked up for every material collected, in addition to
            // the BOM-specific ones from MaterialReplaceEntity above; locate keeps a pair that was
            // already added from being added twice.
            Set<PartreplaceEntity> replaceSet = EntityQuery.findMany(handle, PartreplaceEntity.class, where -> {
                where.in("PartCode_", materialMap.keySet()).eq("Disable_", true);
            });
            for (PartreplaceEntity entity : replaceSet) {
                if (!dataOut.locate("OldPartCode_;PartCode_", entity.getPartCode_(), entity.getRePartCode_())) {
                    dataOut.append()
                            .setValue("OldPartCode_", entity.getPartCode_())
                            .setValue("PartCode_", entity.getRePartCode_());
                    setPartInfo(dataOut, partList, stockList, cusInfo, entity.getPartCode_(), entity.getRePartCode_());
                    dataOut.setValue("AssNum_", materialMap.get(entity.getPartCode_()));
                    dataOut.setValue("It", String.format("%s1", entity.getPartCode_()));
                }
            }
        }

        String searchText = headIn.getString("SearchText_");

        dataOut.first();
        while (dataOut.fetch()) {
            String desc = dataOut.getString("Desc_");
            String spec = dataOut.getString("Spec_");
            String oldDesc = dataOut.getString("OldDesc_");
            String oldSpec = dataOut.getString("OldSpec_");
            String partCode = dataOut.getString("PartCode_");
            String oldPartCode = dataOut.getString("OldPartCode_");
            // Filtering happens after all rows are built, so a replacement row can survive even
            // when its original row is removed, because the old part's code, description and spec
            // are also searched.
            if (headIn.hasValue("SearchText_") && !(desc.contains(searchText) || spec.contains(searchText) || partCode.contains(searchText) || oldDesc.contains(searchText) || oldSpec.contains(searchText) || oldPartCode.contains(searchText))) {
                dataOut.delete();
            }
        }

        dataOut.setSort(new String[]{"It", "PartCode_"});

        return dataOut.setOk();
    }

    /**
     * Fills the current row of dataOut. Part and stock fields are left unset when the cache has no
     * entry; the old part's description and spec are filled only for replacement rows.
     */
    private void setPartInfo(DataSet dataOut, BatchCache<PartinfoEntity> partList, BatchCache<Partstock> stockList, CusInfoEntity cusInfo, String oldPartCode, String partCode) {
        partList.get(partCode).ifPresent(item -> {
            dataOut.setValue("Desc_", item.getDesc_());
            dataOut.setValue("Spec_", item.getSpec_());
            dataOut.setValue("Unit_", item.getUnit_());
            dataOut.setValue("Class1_", item.getClass1_());
            dataOut.setValue("Class2_", item.getClass2_());
            dataOut.setValue("Class3_", item.getClass3_());
            dataOut.setValue("Brand_", item.getBrand_());
            dataOut.setValue("Unit1_", item.getBoxUnit_());
            // The unit price depends on the price level of the order's customer.
            dataOut.setValue("GoodUP_", item.getGoodUP(cusInfo.getOutUPLevel_()));
            dataOut.setValue("Rate1_", item.getBoxNum_());
        });
        stockList.get(partCode).ifPresent(item -> dataOut.setValue("Stock_", item.getStock_()));
        if (!Utils.isEmpty(oldPartCode)) {
            partList.get(oldPartCode).ifPresent(item -> {
                dataOut.setValue("OldDesc_", item.getDesc_());
                dataOut.setValue("OldSpec_", item.getSpec_());
            });
        }
    }

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppTranOD.class);
    }
}
