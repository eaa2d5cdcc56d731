/*
 * Builds the help block for a page's toolbar from a UTF-8 classpath text file named after the page
 * code, adding one sheet line for each non-blank line in file order.
 */
package site.obvoro.common.ui.mvc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 页面的操作说明：取类路径 help/&lt;页面代码&gt;.txt 的各行，放入工具栏的说明区块
 */
public class PageHelp {

    public static UISheetHelp get(UIToolbar toolbar, String pageCode) {
        UISheetHelp sheet = new UISheetHelp(toolbar);
        // Dots in the page code become underscores in the element id, so code a.b gives id
        // help_a_b.
        sheet.setId("help_" + pageCode.replace('.', '_'));
        try (InputStream input = PageHelp.class.getClassLoader().getResourceAsStream("help/" + pageCode + ".txt")) {
            // A missing resource is not an error: the sheet is returned empty but is still created
            // under the toolbar.
            if (input != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isBlank())
                        sheet.addLine(line);
                }
            }
        } catch (IOException e) {
            // Read failures are rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
        return sheet;
    }

}
