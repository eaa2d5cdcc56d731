package site.obvoro.common.core;

/**
 * 打印用的中文字体：itext-asian 的 STSong-Light（以 UniGB-UCS2-H 编码，不嵌入 PDF），程序构建已带此字体
 */
public class FontConfig {

    /**
     * The value is the font name passed to itext; callers use the constant by its name.
     */
    public static final String Alibaba_PuHuiTi = "STSong-Light";

}
