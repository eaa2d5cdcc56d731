/*
 * Adjusts the returned quantity AGNum_ on finalized detail rows of a sales document in TranB1B.
 * setBCNo must be called first to load one document's rows. updateNum then finds a row by line
 * number and part code and adds or subtracts the quantity, depending on the flag fixed in the
 * constructor.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

public class UpdateBC extends CustomService {
    private MysqlQuery cdsBC;
    private String BCNo = "";
    private String cusCode = "";
    /**
     * True adds the quantity to AGNum_ and false subtracts it, for the whole life of the object.
     */
    private boolean changeToFinal = false;

    public UpdateBC(CustomService owner, boolean changeToFinal) {
        super();
        setSession(owner.getSession());
        this.cdsBC = new MysqlQuery(this);
        this.changeToFinal = changeToFinal;
    }

    //读取销售单已定案的明细
    public void setBCNo(String cusCode, String BCNo) throws DataValidateException {
        //如果是同一个销售单号，就不用重新读取数据库
        if (this.cusCode.equals(cusCode) && this.BCNo.equals(BCNo))
            return;
        // A null or empty number is rejected before the cached values change.
        DataValidateException.stopRun("销售单号不允许为空！", BCNo == null || "".equals(BCNo));
        this.cusCode = cusCode;
        this.BCNo = BCNo;
        // Clears the previous SQL so the next statement replaces it instead of being appended.
        cdsBC.clear();
        // Only rows with Final_=1 are loaded, so a line that is not finalized fails the locate in
        // updateNum.
        cdsBC.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", "TranB1B",
                quoteText(this.getCorpNo()), quoteText(BCNo));
        cdsBC.open();
    }

    //回写销售单对应的退货数量
    public void updateNum(int ordIt, String partCode, double num, FastDate tbDate) throws DataValidateException {
        //第一步 检查销售单是否存在
        if (!cdsBC.locate("It_;PartCode_", ordIt, partCode))
            throw new DataValidateException(String.format("销售单号 %s-%d-%s 不存在，无法回写退货数量！", BCNo, ordIt, partCode));
        double agNum = cdsBC.getDouble("AGNum_");

        //changeToFinal=true 加，false 减
        double diff = changeToFinal ? num : -num;
        // Only the adding direction is capped. With Num_ 10 and AGNum_ 7, adding 4 gives 11 and
        // throws, while adding 3 gives 10 and passes.
        if (changeToFinal && agNum + diff > cdsBC.getDouble("Num_")) {
            throw new DataValidateException(String.format("销售单号 %s-%d, 退货数量不允许大于出货数量！", BCNo, ordIt));
        }
        cdsBC.edit();
        cdsBC.setValue("AGNum_", agNum + diff);
        cdsBC.post();
    }

    private static String quoteText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
