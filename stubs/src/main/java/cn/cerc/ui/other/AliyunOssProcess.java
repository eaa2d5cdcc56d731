package cn.cerc.ui.other;

/**
 * Stand-in for the framework's AliyunOssProcess (outside code): the resize request of a picture
 * kept in object storage, added to the picture's address as its "x-oss-process" query.
 */
public class AliyunOssProcess {
    private int width;
    private int quality;

    public AliyunOssProcess setWidth(int width) {
        this.width = width;
        return this;
    }

    public AliyunOssProcess setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    /** The picture's address with the resize query. */
    public String apply(String url) {
        StringBuilder sb = new StringBuilder("image");
        if (width > 0)
            sb.append("/resize,w_").append(width);
        if (quality > 0)
            sb.append("/quality,q_").append(quality);
        if (sb.length() == "image".length())
            return url;
        return url + (url.contains("?") ? "&" : "?") + "x-oss-process=" + sb;
    }
}
