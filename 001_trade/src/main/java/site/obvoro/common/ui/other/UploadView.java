/*
 * A form that posts files as multipart/form-data, with readAll exposing the shared field reading
 * of UIAbstractForm.
 */
package site.obvoro.common.ui.other;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;

import site.obvoro.common.ui.parts.UIAbstractForm;

/**
 * 上传文件的表单（multipart/form-data）
 */
public class UploadView extends UIAbstractForm {

    public UploadView(UIComponent owner) {
        super(owner);
        setCssClass("upload");
        setEnctype("multipart/form-data");
    }

    /**
     * 读取表单的值，返回按下的按钮，未提交时为 null
     */
    public ButtonField readAll() {
        return readFields();
    }

}
