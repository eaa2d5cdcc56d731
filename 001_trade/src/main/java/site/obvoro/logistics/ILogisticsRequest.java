package site.obvoro.logistics;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

/**
 * 一家物流公司的电子面单接口
 */
public interface ILogisticsRequest {

    /**
     * 以出货资料（单头为寄收件资讯，单身为商品）申请电子面单，成功后可取物流单号与打印资料
     */
    boolean send(DataSet dataOut);

    /**
     * 取消电子面单（栏位 CustomerName_、CustomerPwd_、LogisticsCode_、FastMail_）
     */
    boolean cancel(DataRow record);

    /** 物流单号，失败时为 null */
    String getFastMail();

    /** 标准面单模版的打印资料，失败时为 null */
    String getTemplate();

    /** 自定义区域的打印资料 */
    String getBuildText();

    /** 失败原因 */
    String getMessage();
}
