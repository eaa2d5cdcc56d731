package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsImpl;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.entity.Partbarcode;
import site.obvoro.stock.lotNo.LotNo_AB;

@Component
@Scope("prototype")
@LastModified(main = "王明", name = "李华", date = "2024-04-15")
public class TAppTranAB extends CustomService {

    public boolean deleteSecurityAB() throws DataValidateException {
        DataRow headIn = dataIn().head();

        DataValidateException.stopRun("防伪码不允许为空！", !headIn.hasValue("SecurityCode_"));
        DataValidateException.stopRun("商品编号不允许为空！", !headIn.hasValue("PartCode_"));
        String securityCode = headIn.getString("SecurityCode_");
        String partCode = headIn.getString("PartCode_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", getCorpNo());
        ds.add("and SecurityCode_='%s'", escapeSql(securityCode));
        ds.open();

        DataValidateException.stopRun("退回失败，不存在此防伪码！", ds.eof());
        // The code must belong to the requested part. Comparing against the stored row keeps one
        // part's code from being cleared through another part.
        DataValidateException.stopRun("退回失败，商品不一致！", !partCode.equals(ds.getString("PartCode_")));
        String abNo = ds.getString("ABNo_");
        // This check fires only when Status_ is 0 and ABNo_ is empty, meaning the code was never
        // received. A code with either value set goes on to the document check.
        DataValidateException.stopRun("退回失败，该防伪码未使用，请先入库再进行退回扫描！",
                ds.getInt("Status_") == 0 && "".equals(abNo));

        MysqlQuery dsAB = new MysqlQuery(this);
        dsAB.add("select Status_ from %s", "TranA2H");
        dsAB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), escapeSql(abNo));
        dsAB.open();
        DataValidateException.stopRun(String.format("进货单 %s 不存在，无法删除防伪码！", abNo), dsAB.eof());
        // Status_ 1 on the receipt header blocks the return, so codes leave only documents that
        // have not taken effect.
        DataValidateException.stopRun(String.format("进货单 %s 已生效，不允许删除防伪码！", abNo),
                dsAB.getInt("Status_") == 1);

        //步骤1：删除防伪码
        deleteTransecurity(abNo, ds.getString("ABIt_"), securityCode);
        //步骤2：删除标签
        EntityOne<Partbarcode> one = EntityOne.open(this, Partbarcode.class, securityCode);
        // A missing barcode label is not an error. Only an existing label is deleted.
        if (one.isPresent()) {
            one.delete();
        }
        //步骤3：更新主表
        ds.edit();
        ds.setValue("PartCode_", "");
        ds.setValue("ABNo_", "");
        ds.setValue("ABIt_", 0);
        ds.setValue("CWCode_", "");
        ds.setValue("Status_", 0);
        // Stamping the clearing user and time records who returned the code, after the row has
        // been reset to the unused state.
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    private static String escapeSql(String value) {
        if (value == null)
            return null;
        // Backslashes are doubled before quotes so MySQL reads both literally inside the '%s'
        // quoted values. For example, a\' becomes a\\'' .
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private void deleteTransecurity(String tbNo, String it, String securityCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "transecurity");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), escapeSql(tbNo), escapeSql(it));
        // An empty securityCode removes every link for the document line, not just one code.
        if (!"".equals(securityCode)) {
            ds.add("and SecurityCode_='%s'", escapeSql(securityCode));
        }
        ds.open();
        while (ds.fetch()) {
            ds.delete();
        }
    }

    private void updateTransecurity(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "transecurity");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), escapeSql(tbNo));
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("Final_", false);
            ds.post();
        }
    }

    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean AllowEof)
            throws DataException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "TranA2H",
                getCorpNo(), escapeSql(tbNo));
        cdsTranH.open();
        // With AllowEof true, a missing header is tolerated and the detail query still runs. That
        // query then matches no rows.
        if (!AllowEof && cdsTranH.eof())
            throw new DataQueryException("找不到单据编号：%s", tbNo);
        cdsTranB.clear();
        cdsTranB.add(
                "select b.*,b.DefaultCW_,pi.DefaultCW_ as PartDefaultCW,pi.PartSource_ from %s b",
                "TranA2B");
        // The inner join drops detail rows whose part has no PartInfo record.
        cdsTranB.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_",
                "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), escapeSql(tbNo));
        cdsTranB.open();
    }

    public interface TAppTranAB_UpdateStatus0Impl extends PluginsImpl {

        boolean UpdateStatus0_lotNo(IHandle handle, LotNo_AB lotNo, MysqlQuery cdsTranH,
                                            MysqlQuery cdsTranB) throws DataException;

        /**
         * This is an optional hook; the default does nothing.
         */
        default void updateStatus0_verify(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataException {

        }

    }

}
