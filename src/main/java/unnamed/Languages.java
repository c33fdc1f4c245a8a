/*
 * Two parallel tables: index i pairs a language code with its number.
 */
package unnamed;

public class Languages {
    // 语言代码
    public static final String codes[] = {"en", "fr", "de", "it", "es", "zh"};

    // 每种语言对应的编号
    public static final int resourceIds[] = {44, 45, 46, 47, 48, 49};
}
