/*
 * Creates and reads QR code records in QRCodeEntity's table. create stores a new row under a
 * random 16-character code with a scan count of zero. download finds a row by that code, refuses
 * it once expired, adds one to its scan count and returns its content.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.qrcode.entity.QRCodeEntity;

/**
 * 二维码：建立时给出新代码，读取时累计扫描次数
 */
@Component
public class SvrQRCode implements IService {

    /**
     * 以传入的二维码资料（CorpNo_、Name_、Class_、Data_、IsLong_、ExpirationTime_）建立二维码，传回其代码 code_
     */
    public DataSet create(IHandle handle, DataRow headIn) throws DataValidateException {
        // Data_ is the only required field; the rest may be absent.
        DataValidateException.stopRun("二维码内容不允许为空！", !headIn.hasValue("Data_"));
        // The new code is a GUID with its dashes removed, cut to its first 16 characters.
        String code = Utils.newGuid().replace("-", "").substring(0, 16);
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", QRCodeEntity.TABLE);
        ds.addWhere().eq("Code_", code).build();
        // Opening on the new code gives an editable set with the table's columns to append the row
        // to.
        ds.open();
        ds.append();
        ds.setValue("Code_", code);
        ds.setValue("CorpNo_", headIn.hasValue("CorpNo_") ? headIn.getString("CorpNo_") : handle.getCorpNo());
        ds.setValue("Name_", headIn.getString("Name_"));
        ds.setValue("Class_", headIn.getString("Class_"));
        ds.setValue("Data_", headIn.getString("Data_"));
        ds.setValue("IsLong_", headIn.getBoolean("IsLong_"));
        // Without ExpirationTime_ the column stays unset, which download treats as never expiring.
        if (headIn.hasValue("ExpirationTime_"))
            ds.setValue("ExpirationTime_", headIn.getDatetime("ExpirationTime_"));
        ds.setValue("ScanNum_", 0);
        ds.setValue("AppUser_", handle.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("code_", code);
        return dataOut.setOk();
    }

    /**
     * 代码为 code_ 的二维码：内容 data_、页面 class_ 与本次扫描后的次数 scan_num_；已过期的不可读取
     */
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        String code = headIn.getString("code_");
        // Only an empty code is rejected here; an unknown one is caught by the eof check after the
        // query.
        DataValidateException.stopRun("二维码代码不允许为空！", "".equals(code));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", QRCodeEntity.TABLE);
        ds.addWhere().eq("Code_", code).build();
        ds.open();
        DataValidateException.stopRun("无效的二维码", ds.eof());
        Datetime expiration = ds.getDatetime("ExpirationTime_");
        // A code counts as expired only when a time is set, the time is not empty and it is before
        // now.
        DataValidateException.stopRun("二维码已过期", !ds.isNull("ExpirationTime_") && !expiration.isEmpty()
                && expiration.before(new Datetime()));
        ds.edit();
        // The count is raised and posted before the output is built, so scan_num_ includes this
        // read, e.g. a code scanned twice before returns 3.
        ds.setValue("ScanNum_", ds.getInt("ScanNum_") + 1);
        ds.post();
        DataSet dataOut = new DataSet();
        dataOut.append();
        dataOut.setValue("code_", code);
        dataOut.setValue("corp_no_", ds.getString("CorpNo_"));
        dataOut.setValue("class_", ds.getString("Class_"));
        dataOut.setValue("data_", ds.getString("Data_"));
        dataOut.setValue("scan_num_", ds.getInt("ScanNum_"));
        return dataOut.setOk();
    }
}
