package site.obvoro.common.core;

/** Checks on uploaded file names. */
public class FileUtils {

    public enum ImageSuffix {
        JPG, JPEG, PNG, GIF, BMP;

        public String suffix() {
            // E.g. JPEG gives .jpeg.
            return "." + name().toLowerCase();
        }
    }

    /** True when the file name ends with one of the given image suffixes (case is ignored). */
    public static boolean verifySuffix(String fileName, ImageSuffix... suffixes) {
        // A missing name is never an image. With no suffixes given, every name gives false.
        if (fileName == null)
            return false;
        // Lower-cased so that PHOTO.PNG matches .png.
        String name = fileName.toLowerCase();
        for (ImageSuffix item : suffixes) {
            if (name.endsWith(item.suffix()))
                return true;
        }
        return false;
    }

}
