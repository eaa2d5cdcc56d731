package site.obvoro.common.trade.coupon;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;

/**
 * 优惠券类别：每种优惠券为一个实现此接口的 bean，以 bean 名称存于优惠券资料
 */
public interface ICoupon {

    /** 优惠券类别名称 */
    String getSubject();

    /** 一张单据最多可选用的张数 */
    int maxSelect();

    /** 单据 tbNo 使用优惠券 code 的第 it 张后的处理 */
    void process(String code, int it, String remark, String value, String tbNo);

    /** 更新优惠券 code 第 it 张的使用状态 */
    void updateStatus(String code, int it, int status);

    /** 撤销单据时，恢复优惠券（code`it）的内容 */
    void mergeCoupon(String item);

    /** 优惠券 code 的设定页面 */
    IPage couponConfig(IForm form, String code);
}
