package kd.swc.hsbs.business.formula;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.JavacTask;

import kd.bos.dataentity.resource.ResManager;

/**
 * 自定义函数文本的校验与拆分：函数文本是一个完整的Java方法（签名加函数体）。
 */
public class FuncDefineSplitHelper {

    private static final String WRAPPER_HEAD = "class FuncDefine {\n";

    private FuncDefineSplitHelper() {
    }

    /**
     * Checks that the text is exactly one Java method with valid syntax and returns it normalised:
     * line breaks as "\n" and no trailing blanks on any line. The result passes unchanged through a
     * second call.
     */
    public static String formatMethodExp(String methodExp) throws IOException {
        if (methodExp == null || methodExp.trim().isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("函数内容不能为空。",
                    "FuncDefineSplitHelper_0", "swc-hsbs-business", new Object[0]));
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///FuncDefine.java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return WRAPPER_HEAD + methodExp + "\n}";
            }
        };
        JavacTask task = (JavacTask) compiler.getTask(null, null, diagnostics, null, null, Collections.singletonList(source));
        Iterable<? extends CompilationUnitTree> units = task.parse();
        for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
            if (diagnostic.getKind() == Diagnostic.Kind.ERROR) {
                // The wrapper adds one line in front of the function text.
                throw new IllegalArgumentException(ResManager.loadKDString("函数语法错误，第{0}行：{1}",
                        "FuncDefineSplitHelper_1", "swc-hsbs-business",
                        String.valueOf(diagnostic.getLineNumber() - 1), diagnostic.getMessage(Locale.ROOT)));
            }
        }
        List<Tree> members = new ArrayList<>();
        for (CompilationUnitTree unit : units) {
            for (Tree type : unit.getTypeDecls()) {
                members.addAll(((ClassTree) type).getMembers());
            }
        }
        if (members.size() != 1 || !(members.get(0) instanceof MethodTree)) {
            throw new IllegalArgumentException(ResManager.loadKDString("函数内容必须且只能包含一个方法。",
                    "FuncDefineSplitHelper_2", "swc-hsbs-business", new Object[0]));
        }
        StringBuilder formatted = new StringBuilder();
        for (String line : methodExp.trim().split("\r\n|\r|\n", -1)) {
            if (formatted.length() > 0) {
                formatted.append('\n');
            }
            formatted.append(line.replaceAll("\\s+$", ""));
        }
        return formatted.toString();
    }

    /**
     * The function body without its signature: the text after the first "{", leading blanks
     * dropped, the closing "}" kept. For example "public int f() {\n return null;\n}" gives
     * "return null;\n}". Text without "{" is returned with its leading blanks dropped.
     */
    public static String createMethodExp(String methodExp) {
        int open = methodExp.indexOf('{');
        return methodExp.substring(open + 1).replaceAll("^\\s+", "");
    }
}
