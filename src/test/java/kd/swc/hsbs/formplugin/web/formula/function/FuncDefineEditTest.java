/*
 * Drives the function-definition form. The code editor text is rebuilt from the function name,
 * return type and parameter types. Save must reject text that does not parse, reporting the line,
 * and store valid text trimmed. A function named by a calculation formula must open locked. The
 * store holds two functions and one formula whose text calls only FC_B01, the unique code of
 * function 5.
 */
package kd.swc.hsbs.formplugin.web.formula.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class FuncDefineEditTest {
    /**
     * open is a JSON object spliced in whole, so callers choose between a new form and an existing
     * pk.
     */
    private static List<String> run(String open, String steps) {
        // Inside the text block \\n becomes \n in the JSON, which the JSON parser turns into real
        // newlines in funcexp.
        return Launcher.run("""
                { "store": { "hsbs_funcdefine": [ {"id": 5, "number": "B01", "define": "used", "funcexp": "public int used() {\\n return 1;\\n}", "uniquecode": "FC_B01"},
                                                  {"id": 6, "number": "B02", "define": "free", "funcexp": "public int free() {\\n return 2;\\n}", "uniquecode": "FC_B02"} ],
                             "hsas_calformula": [ {"id": 1, "name": "Net pay", "originalformula": "FC_B01() + 1"} ] },
                  "open": %s, "steps": %s }""".formatted(open, steps));
    }

    @Test
    void signatureFollowsNameTypesAndParametersAndSaveChecksTheText() {
        List<String> out = run("{ \"form\": \"hsbs_funcdefine\" }", """
                [ { "set": "number", "value": "A01" }, { "set": "funcdatatype", "value": "int" }, { "set": "define", "value": "addTwo" },
                  { "op": "newentry" }, { "set": "paramdatatype", "row": 0, "value": "int" }, { "op": "newentry" }, { "set": "paramdatatype", "row": 1, "value": "String" },
                  { "code": "codeeditap", "text": "public int addTwo(int param1,String param2) {\\n return param1 + ;\\n}" }, { "op": "save" },
                  { "code": "codeeditap", "text": "public int addTwo(int param1,String param2) {\\n return param1;   \\n}" }, { "op": "save" } ]""");
        // Before any parameter rows exist, the generated signature has empty parentheses and a
        // body that returns null.
        assertTrue(out.contains("code codeeditap=public int addTwo() {\\n return null;\\n}"), out.toString());
        // After two new rows typed int and String, the parameters are named param1 and param2 by
        // their position.
        assertTrue(out.contains("code codeeditap=public int addTwo(int param1,String param2) {\\n return null;\\n}"), out.toString());
        int refused = out.indexOf("op save cancelled");
        assertTrue(out.get(refused - 1).startsWith("error 函数语法错误，第2行："), out.toString());
        // The unique code is built as FC_ plus the number, so A01 gives FC_A01.
        assertTrue(out.contains("value uniquecode=FC_A01"), out.toString());
        // The trailing spaces after `param1;` are gone in the stored text.
        assertTrue(out.contains("code codeeditap=public int addTwo(int param1,String param2) {\\n return param1;\\n}"), out.toString());
    }

    @Test
    void aFunctionUsedByAFormulaOpensReadOnlyAndAnUnusedOneDoesNot() {
        List<String> used = run("{ \"form\": \"hsbs_funcdefine\", \"pk\": 5 }", "[ { \"set\": \"define\", \"value\": \"x\" } ]");
        // Function 5 is used by the Net pay formula, so the message that it cannot be changed is
        // the first line after opening, and the set step is refused.
        assertEquals("error 函数已被计算公式引用，无法修改，如需要更新函数，请另外新建函数然后修改计算公式引用新的函数。", used.get(1));
        assertTrue(used.stream().anyMatch(l -> l.startsWith("refused ")), used.toString());
        List<String> free = run("{ \"form\": \"hsbs_funcdefine\", \"pk\": 6 }", "[ { \"set\": \"define\", \"value\": \"x\" } ]");
        // Function 6 is used by no formula, so the same edit draws neither an error nor a refusal.
        assertTrue(free.stream().noneMatch(l -> l.startsWith("error ") || l.startsWith("refused ")), free.toString());
    }
}
