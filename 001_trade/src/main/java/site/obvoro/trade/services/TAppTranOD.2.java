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
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.PartInfoImage;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.services.TAppCusShareBrand;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.SalesUnitPriceField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.entity.ReceiveDispatchEntity;
import site.obvoro.common.trade.TradeServices;

@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-04-09")
public class TAppTranOD extends CustomService {

    // ---------- plugin points of download: attach data before the loop, add extra columns to each body line ----------
    public interface TAppTranOD_downloadImpl extends PluginsImpl {
        void download_addBodyField(IHandle owner, DataRow curRecord);
        void download_attachBeforeWhile(Set<String> partCodes, String cusCode, Datetime startDate);
    }

    // ---------- revoke a work-flow approval ----------
    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            throw new WorkingException("单号不允许为空");
        // The workflow record is updated before the order header is read. If the header check
        // below then throws, the workflow change has already been made.
        WorkflowConfig.updateFlowH_B(this, tbNo);

        // then reset the order header
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "OrdH");
        dsH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        if (dsH.eof())
            throw new TBNoNotFindException(tbNo);

        // An order with Status_ 1 is in effect and cannot be revoked. Only other statuses are
        // reset to 0.
        if (dsH.getInt("Status_") == 1)
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));

        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return true;
    }

    // ---------- list the order lines whose price differs from the customer's price level ----------
    public DataSet CheckODUP(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Num_,b.Unit_,b.OriUP_,");
        cdsTmp.add("p.InUP_,p.OutUP_,p.OutUP2_,p.ListUP_,h.CusCode_,c.ShortName_ as CusName_,c.OutUPLevel_");
        cdsTmp.add("from %s h", "OrdH");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        cdsTmp.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        cdsTmp.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", this.getCorpNo()).between("h.TBDate_", headIn.getFastDate("TBDate_From"),
                headIn.getFastDate("TBDate_To"));
        where.eq("h.TB_", TBType.OD.name()).eq("h.Status_", 1);

        // 如果是匹配单据是否将历史单据进行隐藏
        Variant ADay = new Variant();
        // When history hiding is on, only orders from the last ADay days are kept, on top of the
        // From/To date range.
        if (HideHistory.isHideHistoryData(this, ADay))
            where.gte("h.TBDate_", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        where.build();
        cdsTmp.openReadonly().disableStorage();
        // Each row is compared with the part price selected by the customer's OutUPLevel_: 0 uses
        // OutUP_, 1 uses OutUP2_, 2 uses ListUP_, and any other level uses InUP_. Rows whose
        // OriUP_ equals that price are removed. The remaining rows get that price written into
        // OutUP_ for display.
        while (cdsTmp.fetch()) {
            int upLevel = cdsTmp.getInt("OutUPLevel_");
            if (upLevel == 0) {
                // This is an exact double comparison, so prices that differ only by rounding still
                // count as different.
                if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("OutUP_"))
                    cdsTmp.delete();
                else
                    cdsTmp.setValue("OutUP_", cdsTmp.getDouble("OutUP_"));
            } else if (upLevel == 1) {
                if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("OutUP2_"))
                    cdsTmp.delete();
                else
                    cdsTmp.setValue("OutUP_", cdsTmp.getDouble("OutUP2_"));
            } else if (upLevel == 2) {
                if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("ListUP_"))
                    cdsTmp.delete();
                else
                    cdsTmp.setValue("OutUP_", cdsTmp.getDouble("ListUP_"));
            } else {
                if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("InUP_"))
                    cdsTmp.delete();
                else
                    cdsTmp.setValue("OutUP_", cdsTmp.getDouble("InUP_"));
            }
        }
        return cdsTmp.setState(1);
    }

    // ---------- list the body lines of an order ----------
    @DataValidate(value = "TBNo_", message = "错误的调用，订单单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        var plugins = PluginsFactory.getPluginsOne(this, TAppTranOD_downloadImpl.class);

        // download the body lines
        String tbNo = headIn.getString("TBNo_");
        var query = new MysqlQuery(this);
        query.add("select b.*,pi.Volume_,pi.Weight_,pi.EnDesc_,pi.EnSpec_,pi.Desc_,pi.Spec_ from %s b", "OrdB");
        query.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        query.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", tbNo).build();
        query.open();
        query.fields().add("IsFree_");

        // then fill the head-level information
        var head = query.head();
        // download the order head
        MysqlQuery tranh = new MysqlQuery(this);
        tranh.add("select * from %s", "OrdH");
        tranh.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        tranh.open();
        if (tranh.eof())
            throw new DataValidateException(String.format("找不到单据编号 %s", tbNo));
        head.copyValues(tranh.current());
        // When RDCode_ is empty, RDName_ is set to an empty string, so the field is always present
        // in the head.
        if (head.hasValue("RDCode_")) {
            var findBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
            head.setValue("RDName_", findBatch.getOrDefault(ReceiveDispatchEntity::getName_,
                    head.getString("RDCode_")));
        } else
            head.setValue("RDName_", "");
        String cusCode = tranh.getString("CusCode_");
        var cusInfos = EntityQuery.findBatch(this, CusInfoEntity.class);
        head.setValue("CusName_", cusInfos.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        head.setValue("RecName_", cusInfos.getOrDefault(CusInfoEntity::getShortName_, tranh.getString("RecCode_")));
        head.setValue("FastName_", cusInfos.getOrDefault(CusInfoEntity::getShortName_, tranh.getString("FastCorpNo_")));
        var depts = EntityQuery.findBatch(this, DeptEntity.class);
        var deptName = depts.getOrDefault(DeptEntity::getName_, tranh.getString("DeptCode_"));
        head.setValue("DeptName_", deptName);

        String salesCode = tranh.getString("SalesCode_");
        head.setValue("SellsName_", UserList.getName(salesCode));
        head.setValue("SalesName_", UserList.getName(salesCode));
        String appUser = tranh.getString("AppUser_");
        head.setValue("AppName", UserList.getName(appUser));
        String updateUser = tranh.getString("UpdateUser_");
        head.setValue("UpdateName", UserList.getName(updateUser));

        // 图片地址
        boolean showPartImage = CorpConfig.showPartImage(this);
        PartInfoImage partImage = null;
        if (showPartImage) {
            List<String> partCodes = query.records().stream().map(item -> item.getString("PartCode_")).distinct()
                    .toList();
            partImage = new PartInfoImage(this, partCodes);
        }

        MongoQuery ds = null;
        // Customer part mapping is loaded from Mongo only for this one corporation. Otherwise ds
        // stays null and the mapping block in the loop is skipped.
        if ("224023".equals(getCorpNo())) {
            ds = new MongoQuery(this);
            ds.add("select cusModel_,remark_,CusPartCode_ from %s ", MongoTable.getCusPart());
            ds.add("where corpNo_='%s' and cusCode_='%s' ", getCorpNo(), tranh.getString("CusCode_"));
            ds.open();
        }
        Set<String> partCodes = query.records().stream()
                .map(item -> item.getString("PartCode_"))
                .collect(Collectors.toSet());
        // With no body lines, the plugin hooks and the per-line loop are skipped entirely.
        if (Utils.isEmpty(partCodes))
            return query.setOk();

        // 相关附加处理
        plugins.ifPresent(item -> item.download_attachBeforeWhile(partCodes, cusCode,
                new Datetime().inc(Datetime.DateType.Year, -2)));

        query.first();
        while (query.fetch()) {
            // Num1_ is only derived when it is stored as zero and Rate1_ is non-zero, so a
            // division by zero cannot happen. For example, Num_ 10 with Rate1_ 3 gives 3.333,
            // rounded to three decimals.
            if (query.getDouble("Num1_") == 0 && query.getDouble("Rate1_") != 0)
                query.setValue("Num1_", Utils.roundTo(query.getDouble("Num_") / query.getDouble("Rate1_"), -3));
            // A line counts as free when its SpareNum_ is greater than zero.
            query.setValue("IsFree_", query.getDouble("SpareNum_") > 0);
            if (showPartImage)
                query.setValue("ImgUrl_", partImage.getPartImage(query.getString("PartCode_")));
            String partCode = query.getString("PartCode_");
            if (ds != null) {
                if (ds.locate("partCode_", partCode)) {
                    query.setValue("cusModel_", ds.getString("cusModel_"));
                    query.setValue("remark_", ds.getString("remark_"));
                    query.setValue("CusPartCode_", ds.getString("CusPartCode_"));
                }
                // The head takes PartCode_, Desc_ and Spec_ from the first body line only, and
                // only when the Mongo mapping is loaded.
                if (!head.hasValue("PartCode_")) {
                    head.setValue("PartCode_", partCode);
                    head.setValue("Desc_", query.getString("Desc_"));
                    head.setValue("Spec_", query.getString("Spec_"));
                }
            }
            plugins.ifPresent(item -> item.download_addBodyField(this, query.current()));
        }
        return query.setState(1).disableStorage();
    }

    // ---------- fetch the price level field of the customer ----------
    public static String GetUPFieldByCusCode(IHandle AOwner, String ACusCode, Variant ADiscount)
            throws CusNotFindException, DataValidateException {
        Variant GetLastUP = new Variant();
        SalesUnitPriceField upf = new SalesUnitPriceField(AOwner);
        return upf.GetUPFieldByCusCode(ACusCode, ADiscount, GetLastUP);
    }

    // ---------- fetch the last transaction price of the part for the customer ----------
    public boolean get_OriUP_OrdB() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        String ATBNo = headIn.getString("TBNo_");
        String APartCode = headIn.getString("PartCode_");
        String ACusCode = headIn.getString("CusCode_");
        // With an order number, only orders numbered before it are searched, so the order's own
        // lines are not returned as its last price. Quotes are doubled and backslashes escaped
        // because the value is spliced into the SQL text.
        if (!"".equals(ATBNo)) {
            f.byField("h.CorpNo_", this.getCorpNo());
            f.byParam(String.format("h.TBNo_<N'%s'", ATBNo.replace("\\", "\\\\").replace("'", "''")));
            f.byField("h.CusCode_", ACusCode);
            f.byField("b.PartCode_", APartCode);
            f.byParam("b.Final_=1");
            // Only one row is kept, and with the descending order-number sort that row is the most
            // recent final line.
            f.setMaximum(1);
            f.add("select b.OriUP_ ");
            f.add("from %s b ", "OrdB");
            f.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "OrdH");
            f.setOrderText("order by h.TBNo_ desc");
            f.open();
        } else {
            f.byField("h.CorpNo_", this.getCorpNo());
            f.byField("h.CusCode_", ACusCode);
            f.byField("b.PartCode_", APartCode);
            f.byParam("b.Final_=1");
            f.setMaximum(1);
            f.add("select b.OriUP_ ");
            f.add("from %s b ", "OrdB");
            f.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "OrdH");
            f.setOrderText("order by h.TBNo_ desc");
            f.open();
        }
        if (f.dataSet().eof())
            return fail("上次交易价格未找到，请确认是否是第一次交易！");
        dataOut().head().setValue("OriUP_", f.dataSet().getDouble("OriUP_"));

        return true;
    }

    // ---------- delete one body line ----------
    public boolean deleteBody() throws ServiceException, DataException {
        // The line is removed from the full set of body lines, and that set is saved through
        // TAppTranOD_modify. The transaction commits only when that save reports a positive state.
        // Otherwise closing the transaction leaves nothing committed.
        try (Transaction tx = new Transaction(this)) {
            String it = dataIn().head().getString("It_");
            if ("".equals(it))
                return this.fail("订单单单序不允许为空！");
            DataSet dataOut = download(this, dataIn().head());
            dataOut.first();
            // Every row whose It_ matches is deleted, so duplicate sequence numbers are all
            // removed.
            while (dataOut.fetch()) {
                if (dataOut.locate("It_", it))
                    dataOut.delete();
            }
            TAppTranOD_modify modify = Application.getBean(this, TAppTranOD_modify.class);
            DataSet status = modify.execute(this, dataOut);
            if (status.state() > 0) {
                tx.commit();
            }
            return status.state() > 0;
        }
    }

    // ---------- import order lines from the customer's purchase order ----------
    public boolean ImportFromCusDA() throws CusNotFindException, DataValidateException, PartNotFindException,
            WorkingException {
        DataRow headIn = dataIn().head();
        Variant discount = new Variant();
        Variant getLastUP = new Variant();
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun("客户代码不允许为空！", "".equals(cusCode));
        String cusTBNo = headIn.getString("CusPurNo_");
        DataValidateException.stopRun("客户采购单号不允许为空", "".equals(cusTBNo));
        String cusVineCorp = TAppCusShareBrand.GetCusVineCorp(this, cusCode);
        SalesUnitPriceField upf = new SalesUnitPriceField(this);
        String upField = upf.GetUPFieldByCusCode(cusCode, discount, getLastUP);
        // 判断是否启用了客户的销售区域控制
        MysqlQuery cdsArea = new MysqlQuery(this);
        boolean areaControl = GetCusAreaControl(cusCode, cdsArea);
        // 切换到远程连接，取得所有采购明细
        DataRow svrHeadIn = new DataRow();
        svrHeadIn.copyValues(headIn);
        svrHeadIn.setValue("SupCorpNo_", this.getCorpNo());
        svrHeadIn.setValue("UPField", upField);
        svrHeadIn.setValue("AreaControl_", areaControl);
        if (areaControl) {
            // cdsArea is read at its current row, which GetCusAreaControl is expected to have
            // opened when it returned true.
            svrHeadIn.setValue("CusAreaControl_", cdsArea.getInt("CusAreaControl_"));
            svrHeadIn.setValue("SalesArea_", cdsArea.getString("SalesArea_"));
        }
        // The purchase lines are read from the customer's linked corporation, with this
        // corporation passed as the supplier. A failed remote call stops the import with the
        // remote message.
        ServiceSign svr = TradeServices.ApiTranOD.ImportFromCusDA.callRemote(new RemoteToken(this, cusVineCorp),
                svrHeadIn);
        DataValidateException.stopRun(svr.message(), !svr.isOk());
        DataSet cdsTmp = svr.dataOut();

        // findOne(...).get() throws when the customer row is absent, so the customer code must
        // already exist in cusinfo for this corporation.
        String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
        if (Utils.isEmpty(commonCusCode))
            commonCusCode = cusCode;
        var price = new GetCusProductPrice(this, cusCode, commonCusCode);
        // Each part code is registered with price before the loop, so price.of() in the loop can
        // read prices for a set of parts prepared up front.
        cdsTmp.forEach(row -> price.prepare(row.getString("Code_")));

        // 循环处理每一笔在途采购单的明细的单价
        StringBuilder msg = new StringBuilder();
        var part = EntityQuery.findBatch(this, PartinfoEntity.class);

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            dataOut().append();
            // With area control on, the remote service decides AllowSale_ for each line, and 1
            // means allowed. With it off, every line is allowed.
            if (areaControl)
                dataOut().setValue("AllowSale_", cdsTmp.getInt("AllowSale_") == 1);
            else
                dataOut().setValue("AllowSale_", true);
            // part.get(...).get() throws when a remote line carries a part code with no PartInfo
            // row in this corporation, which ends the whole import.
            PartinfoEntity entity = part.get(cdsTmp.getString("Code_")).get();
            // Parts with Used_ 2 are still appended to dataOut, but their names are collected so
            // that the check after the loop rejects the whole import.
            if (entity.getUsed_() == 2)
                msg.append(String.format("[%s，%s，%s]，", entity.getDesc_(), entity.getSpec_(),
                        cdsTmp.getString("Code_")));
            // The upField name picks the PartInfo price that becomes GoodUP_. Any value not listed
            // here falls back to VipUP_.
            if ("InUP_".equals(upField))
                dataOut().setValue("GoodUP_", entity.getInUP_());
            else if ("OutUP_".equals(upField))
                dataOut().setValue("GoodUP_", entity.getOutUP_());
            else if ("OutUP2_".equals(upField))
                dataOut().setValue("GoodUP_", entity.getOutUP2_());
            else if ("ListUP_".equals(upField))
                dataOut().setValue("GoodUP_", entity.getListUP_());
            else
                dataOut().setValue("GoodUP_", entity.getVipUP_());
            dataOut().setValue("CusPurNo_", cdsTmp.getString("TBNo_"));
            dataOut().setValue("CusPurIt_", cdsTmp.getString("It_"));
            dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            dataOut().setValue("Desc_", entity.getDesc_());
            dataOut().setValue("Spec_", entity.getSpec_());
            dataOut().setValue("Unit_", entity.getUnit_());
            dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            dataOut().setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));
            dataOut().setValue("Num1_", cdsTmp.getDouble("Num1_"));
            dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));

            // Price lookup order: the customer contract price for this quantity, then the common
            // customer's contract price, then the last price, then the base price, and finally the
            // price-level value GoodUP_ picked above.
            double oriUP = price.of(cdsTmp.getString("Code_"))
                    .orGetCCPrice(cdsTmp.getDouble("Num_"))
                    .orGetCommonCCPrice(cdsTmp.getDouble("Num_"))
                    .orGetLastPrice()
                    .orGetBasePrice()
                    .orElse(dataOut().getDouble("GoodUP_"));
            dataOut().setValue("OriUP_", oriUP);

            // Discount_ is OriUP_ divided by GoodUP_, rounded to two decimals. For example, 8 over
            // 10 gives 0.8. When GoodUP_ is 0 the discount is set to 1, which avoids a division by
            // zero.
            if (dataOut().getDouble("GoodUP_") != 0)
                dataOut().setValue("Discount_", Utils.roundTo(dataOut().getDouble("OriUP_") / dataOut().getDouble("GoodUP_"), -2));
            else
                dataOut().setValue("Discount_", 1);
            dataOut().setValue("OutDate_", cdsTmp.getFastDate("ReceiveDate_"));
            dataOut().setValue("Remark_", cdsTmp.getString("Remark_"));
            dataOut().setValue("UPControl_", 0);
            dataOut().setValue("CWCode_", entity.getCWCode_());
            dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"), dataOut().getString("CWCode_")));
        }
        // This runs only after every line has been processed, so the message lists every part with
        // Used_ 2 rather than only the first one found.
        DataValidateException.stopRun(String.format("商品 %s 已被停用，不允许导入采购单，请通知下游进行处理后，再执行此操作！", msg),
                !"".contentEquals(msg));
        return true;
    }

}
