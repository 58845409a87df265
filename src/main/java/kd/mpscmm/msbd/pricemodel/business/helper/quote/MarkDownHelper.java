/*
 * Every wrapper returns a new StringBuilder and leaves its argument untouched, so calls nest, as
 * in putFourSpace(thicker(text)).
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

/**
 * 取价日志的Markdown格式：标题、加粗、按层级缩进的段落
 */
public class MarkDownHelper {

    /**
     * An HTML em space entity, which Markdown keeps where runs of plain spaces would be collapsed.
     */
    private static final String SPACE = "&emsp;";

    /**
     * 四级标题
     */
    public static StringBuilder getFourLevel(StringBuilder text) {
        return new StringBuilder("#### ").append(text);
    }

    /**
     * 加粗
     */
    public static StringBuilder thicker(StringBuilder text) {
        return new StringBuilder("**").append(text).append("**");
    }

    /**
     * 缩进两格的段落
     */
    public static StringBuilder putTwoSpace(StringBuilder text) {
        return putSpace(text, 2);
    }

    /**
     * 缩进四格的段落
     */
    public static StringBuilder putFourSpace(StringBuilder text) {
        return putSpace(text, 4);
    }

    /**
     * 缩进六格的段落
     */
    public static StringBuilder putSixSpace(StringBuilder text) {
        return putSpace(text, 6);
    }

    /**
     * 转义Markdown的强调符号，如 a_b 转为 a\_b
     */
    public static String escapeMarkdown(String text) {
        if (text == null) {
            return "";
        }
        // Backslashes are escaped first, so the ones added for _ and * are not doubled again.
        return text.replace("\\", "\\\\").replace("_", "\\_").replace("*", "\\*");
    }

    private static StringBuilder putSpace(StringBuilder text, int count) {
        // The leading > makes each indented line a quote block. Example: putTwoSpace on x gives
        // >&emsp;&emsp;x.
        StringBuilder line = new StringBuilder(">");
        for (int i = 0; i < count; i++) {
            line.append(SPACE);
        }
        return line.append(text);
    }
}
