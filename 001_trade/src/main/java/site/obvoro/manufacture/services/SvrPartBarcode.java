/*
 * Barcode services. They look up a barcode in partbarcode and track its scan into a receipt in
 * tranbarcode. checkBarcode and saveBarcode share openTran, which finds scan records with a
 * non-empty ABNo_. A barcode that has one can neither pass the check nor be saved again.
 * deleteTranBarcode removes the record for one barcode and receipt.
 */
package site.obvoro.manufacture.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 商品条码（表 partbarcode：条码所属的采购单 TBNo_、单序 It_、商品）与条码的进货扫描记录（表 tranbarcode：ABNo_）
 */
@Component
@Scope("prototype")
public class SvrPartBarcode extends CustomService {

    /** 条码（Barcode_）的资料：采购单号 TBNo_、单序 It_、商品 PartCode_ */
    public boolean searchBarcode() throws DataValidateException {
        String barcode = dataIn().head().getString("Barcode_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partbarcode");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Barcode_", barcode).build();
        ds.openReadonly();
        // An unknown barcode stops the service. Otherwise all its rows go to the output.
        DataValidateException.stopRun(String.format("条码 %s 不存在！", barcode), ds.eof());
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 条码尚未扫描进货时成功，已扫描时失败 */
    public boolean checkBarcode() throws DataValidateException {
        String barcode = dataIn().head().getString("Barcode_");
        MysqlQuery ds = openTran(barcode);
        // The message names the receipt of the first scan record found.
        DataValidateException.stopRun(String.format("条码 %s 已扫描至进货单 %s！", barcode, ds.getString("ABNo_")), !ds.eof());
        return true;
    }

    /** 记下条码（Barcode_）扫描至进货单 ABNo_ */
    public boolean saveBarcode() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = openTran(headIn.getString("Barcode_"));
        // The check is repeated here, so saving refuses an already scanned barcode even when
        // checkBarcode was not called first.
        DataValidateException.stopRun(String.format("条码 %s 已扫描至进货单 %s！", headIn.getString("Barcode_"), ds.getString("ABNo_")), !ds.eof());
        // The new row is appended to the query from openTran, which is empty at this point.
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("Barcode_", headIn.getString("Barcode_"));
        // A row saved with an empty ABNo_ is ignored by openTran, so the barcode can still be
        // scanned later.
        ds.setValue("ABNo_", headIn.getString("ABNo_"));
        ds.post();
        return true;
    }

    /** 删除条码（Barcode_）在进货单 ABNo_ 的扫描记录 */
    public boolean deleteTranBarcode() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "tranbarcode");
        // Only the record matching both barcode and receipt is removed. When nothing matches, the
        // call still succeeds.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Barcode_", headIn.getString("Barcode_")).eq("ABNo_", headIn.getString("ABNo_")).build();
        ds.open();
        // No next is called because delete moves the cursor on to the next row.
        while (!ds.eof())
            ds.delete();
        return true;
    }

    private MysqlQuery openTran(String barcode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "tranbarcode");
        // Records whose ABNo_ is null or empty do not count as scanned.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Barcode_", barcode).add("ifnull(ABNo_,'')<>''").build();
        ds.open();
        return ds;
    }
}
