/*
 * Declares a part-information service mapped under /services/TAppPartInfo, and every call returns
 * a DataSet. Most calls take a DataRow of parameters, but one takes a whole DataSet, one takes
 * nothing beyond the handle, and one takes a plain file id string.
 */
package site.obvoro.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/services/TAppPartInfo")
public interface ApiPartInfo extends IService {
    /**
     * Has no request fields of its own; the handle is its only input.
     */
    public DataSet appendDefault(IHandle handle);

    /**
     * Unlike its neighbours, this call receives a whole DataSet, so callers can pass many rows in
     * one request.
     */
    public DataSet AppendFromSup(IHandle handle, DataSet dataIn);

    public DataSet download_PartInfo(IHandle handle, DataRow dataIn);

    public DataSet UpdateFileNum(IHandle handle, DataRow head);

    public DataSet openSinglePart(IHandle handle, DataRow head);

    /**
     * 根据供应编号获取商品全部信息
     */
    public DataSet getSupImageParts(IHandle handle, DataRow context);

    /**
     * 获取当前客户的商品缓存表以及默认仓库
     */
    public DataSet getCusPartAndDefaultCW(IHandle handle, DataRow context);

    /**
     * 获取当前品牌方的所有已下载客户以及对应的下载商品数量
     */
    public DataSet getDownloadCusCount(IHandle handle, DataRow taskId);

    /**
     * 获取供应商的商品信息
     */
    public DataSet getSupPart(IHandle handle, DataRow context);

    /**
     * 获取当前品牌方的所有未下载客户以及对应的数量
     */
    public DataSet getUnDownloadCusCount(IHandle handle, DataRow taskId);

    /**
     * 获取客户未下载的商品信息
     */
    public DataSet getUnDownloadParts(IHandle handle, DataRow head);

    /**
     * 文件变更回写
     *
     * @param fileId 文件ID
     */
    public DataSet fileChangeWriteBack(IHandle handle,String fileId);
}
