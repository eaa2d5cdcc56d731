/*
 * Lists the detail lines of one final order (OrdB joined with OrdH, PartInfo and cusinfo),
 * restricted to parts with UPControl_ of at least 0, together with stock and planning figures per
 * part. The query is built from optional head filters. Every part code is then registered with
 * GetMrpNum.prepare before the copy loop calls lookup. Each result row is copied into dataOut and
 * extended with the department name, the MRP figures, an optional image URL and fields from at
 * most one plugin.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.List;
import java.util.Optional;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.user.ShowAllMake;
import site.obvoro.common.core.PartInfoImage;
import site.obvoro.common.core.TBType;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.GetMrpNum;

@LastModified(name = "王明", date = "2023-09-14")
public class TAppTranOD_serachPlanBody extends Handle {

    public TAppTranOD_serachPlanBody(IHandle handle) {
        super(handle);
    }

    /**
     * 插件接口：向输出数据集追加字段
     */
    public interface TAppTranOD_serachPlanBody_executeImpl extends PluginsImpl {
        /**
         * Called once per output row with the source row and dataOut, whose current row is the one
         * just filled, so implementations can set extra fields on it.
         */
        void execute_addDataOutFeild(IHandle handle, DataRow rs, DataSet dataOut);
    }

    public DataSet execute(DataSet dataIn) throws PartNotFindException, DataValidateException {
        // getPluginsOne yields at most one implementation; when there is none the plugin step is
        // skipped.
        Optional<TAppTranOD_serachPlanBody_executeImpl> plugins = PluginsFactory.getPluginsOne(this, TAppTranOD_serachPlanBody_executeImpl.class);

        BuildQuery f = new BuildQuery(this);
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("订单单号不允许为空！", !headIn.hasValue("TBNo_"));
        f.byField("H.CorpNo_", this.getCorpNo());
        // TB_ equal to OD filters sales orders. Any other value filters MK and, unless ShowAllMake
        // is on, limits rows to the current user's AppUser_. Without TB_ there is no type filter.
        if (headIn.hasValue("TB_")) {
            if (headIn.getString("TB_").equals(TBType.OD.name())) {
                f.byField("h.TB_", TBType.OD.name());
            } else {
                f.byField("h.TB_", TBType.MK.name());
                if (!ShowAllMake.isOn(this))
                    f.byField("H.AppUser_", this.getUserCode());
            }
        }
        if (headIn.hasValue("TBDate_From")) {
            // Only TBDate_From decides whether the range applies; TBDate_To is read as given.
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // Always present, since the check above stops the call when TBNo_ is empty.
        f.byField("B.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_")) {
            f.byField("B.It_", headIn.getInt("It_"));
        }
        if (headIn.hasValue("CusCode_")) {
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("Finish_")) {
            f.byField("B.MKFinish_", headIn.getInt("Finish_"));
        }
        f.byField("H.Final_", 1);
        f.byParam("pi.UPControl_>=0");
        f.add("select H.TB_,H.TBDate_,H.TBNo_,H.WHCode_,H.CusCode_,H.UpdateDate_,B.It_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_,B.Status_,pi.BomLevel_,");
        f.add("B.MKFinish_,H.OutDate_ as HeadOutDate,H.MakeDate_,H.PurDate_,H.DeptCode_,H.ManageNo_,pi.Class1_,pi.Class2_,pi.Class3_,");
        f.add("B.Num_,B.OutDate_,B.OutNum_,b.MakeNum_,B.Remark_,ci.ShortName_ as CusName_,B.PlanNum_,B.PlanStatus_,B.ToMK_,pi.PartSource_");
        f.add("from %s H", "OrdH");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "OrdB");
        f.add("inner join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        f.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_ ", "cusinfo");
        f.setOrderText("order by B.TBNo_,B.It_,H.TBDate_");
        MysqlQuery ds = f.open();

        // 备货数用GetMrpNum获取
        GetMrpNum mrp = new GetMrpNum(this);
        // Every part code is prepared before any lookup happens in the copy loop below.
        for (DataRow rs : ds) {
            mrp.prepare(rs.getString("PartCode_"));
        }

        // 带出部门名称
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // 是否显示零件图片
        boolean showPartImage = CorpConfig.showPartImage(this);
        PartInfoImage partImage = null;
        if (showPartImage) {
            // Distinct part codes only, so a part used on several lines is passed once for images.
            List<String> partCodes = ds.records().stream().map(item -> item.getString("PartCode_")).distinct().toList();
            partImage = new PartInfoImage(this, partCodes);
        }
        DataSet dataOut = new DataSet();
        for (ds.first(); ds.fetch(); ) {
            String partCode = ds.getString("PartCode_");
            // Checked before append, so it reports whether an earlier output row already has this
            // part.
            boolean isLocate = dataOut.locate("PartCode_", partCode);
            dataOut.append();
            dataOut.current().copyValues(ds.current());
            // Falls back to the default when DeptCode_ has no matching department.
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);

            DataRow rs = mrp.lookup(partCode);
            dataOut.setValue("Stock_", rs.getDouble("Stock_"));
            dataOut.setValue("PurNum_", rs.getDouble("PurNum_"));
            dataOut.setValue("SumMakeNum_", rs.getDouble("MakeNum_"));
            dataOut.setValue("WarnNum_", rs.getDouble("WarnNum_"));
            dataOut.setValue("OrdNum_", rs.getDouble("OrdNum_"));
            dataOut.setValue("PlanNum_", rs.getDouble("PlanNum_"));
            dataOut.setValue("BoxNum_", rs.getDouble("BoxNum_"));
            dataOut.setValue("MaxStock_", rs.getDouble("MaxStock_"));
            // 自产件不返回备货数
            if (ds.getInt("ToMK_") == 0)
                dataOut.setValue("ReqNum_", mrp.getReqNum(rs));
            // 同一零件重复出现时，备货数为0
            if (isLocate)
                dataOut.setValue("ReqNum_", 0);

            if (showPartImage) {
                dataOut.setValue("ImgUrl_", partImage.getPartImage(ds.getString("PartCode_")));
            }
            // 插件接口实现取数据
            if (plugins.isPresent()) {
                // ds.current() is the query row, while dataOut is positioned on the row just
                // appended.
                plugins.get().execute_addDataOutFeild(this, ds.current(), dataOut);
            }
        }
        return dataOut.setState(1);
    }

}
