package site.obvoro.common.core;

/**
 * 打印用的 TrueType 字体文件位置（以 BaseFont.IDENTITY_H 嵌入 PDF）
 * <p>
 * 阿里巴巴普惠体须安装在本机，位置可由系统属性 font.alibaba_puhuiti 另行指定
 */
public class FontConfig {

    public static final String Alibaba_PuHuiTi = System.getProperty("font.alibaba_puhuiti",
            "/usr/share/fonts/truetype/alibaba/Alibaba-PuHuiTi-Regular.ttf");

}
