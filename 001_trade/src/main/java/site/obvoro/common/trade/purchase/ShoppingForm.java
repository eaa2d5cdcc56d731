/*
 * Contract for document pages that take products picked in a selection page. appendBody is the
 * only abstract method and reports through the ShoppingHandle it is given. The four page methods
 * default to throwing UnsupportedOperationException with the implementing class's simple name, so
 * an implementation overrides only the steps it supports.
 */
package site.obvoro.common.trade.purchase;

import java.io.IOException;
import java.util.List;

import cn.cerc.mis.core.IPage;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.page.JspPageDialog;

/**
 * 可接收选购商品的单据页面
 */
public interface ShoppingForm {

    /**
     * 将选购的商品加入购物车中当前草稿单据，结果写入 sh
     */
    void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items)
            throws IOException, WorkingException;

    /**
     * 单据修改页
     */
    default IPage modify() throws Exception {
        // The message carries the concrete class name, for example "TFrmX 不支持 modify", which shows
        // which page was missing the override.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " 不支持 modify");
    }

    /**
     * 新增单据
     */
    default IPage append() throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " 不支持 append");
    }

    /**
     * 选购商品页
     */
    default IPage selectProduct() throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " 不支持 selectProduct");
    }

    /**
     * 确认单据
     */
    default IPage confirm() throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " 不支持 confirm");
    }
}
