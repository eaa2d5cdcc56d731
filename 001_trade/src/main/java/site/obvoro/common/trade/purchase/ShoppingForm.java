package site.obvoro.common.trade.purchase;

import java.io.IOException;
import java.util.List;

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
}
