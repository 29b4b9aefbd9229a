/*
 * Checks the hsbs_paybizproc edit form, which keeps pay steps as rows of entryentity with
 * predecessor lists in prepaybizaction. The scripts pick steps, validate predecessors, reorder
 * rows, refuse deletes and cycles, save, and draw the steps as a flowchart whose JSON maps each
 * step id to the ids that follow it.
 */
package kd.swc.hsbs.formplugin.web.basedata.paybizproc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class PayBizProcEditTest {
    /**
     * Reads a script from examples/ relative to the working directory; PayBizActionListTest and
     * PayBizProcListTest reuse it.
     */
    static List<String> run(String example) throws IOException {
        return Launcher.run(Files.readString(Path.of("examples/" + example)));
    }

    @Test
    void stepsArePickedCheckedSortedAndDrawn() throws IOException {
        List<String> out = run("paybizproc-edit.json");
        // The step F7 leaves out the two preset ids and offers no steptype 1.
        assertTrue(out.contains("filter id not in [1139088596750377984, 1139088905400819712]"), out.toString());
        assertTrue(out.contains("filter steptype != 1"), out.toString());
        // A row without a predecessor step stops the save with this message.
        assertTrue(out.contains("error 有内容未按要求填写：第4行：“前序算发薪步骤”。"), out.toString());
        assertTrue(out.contains("move entryentity[2] to 1"), out.toString());
        String saved = out.stream().filter(l -> l.startsWith("saved hsbs_paybizproc")).findFirst().orElse("");
        // If no saved line exists, orElse gives "" and both indexOf calls return -1; -1 < -1 is
        // false, so the check fails instead of passing.
        assertTrue(saved.indexOf("paybizaction=1001") < saved.indexOf("paybizaction=1002"), saved);
        // The flowchart JSON links 1001 to 1002 and 1002 to the preset id 1139088905400819712.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("showform hsbs_paybizflowchart")
                && l.contains("\"1001\":[1002],\"1002\":[1139088905400819712]")), out.toString());
        // The three refusals cover deleting the 开始 row, moving the top row up and a cycle between
        // two steps.
        assertTrue(out.contains("error 选中的行包含“开始”，无法删除。"), out.toString());
        assertTrue(out.contains("tip 无法上移所选行。"), out.toString());
        assertTrue(out.contains("error 第2行：核算与审核存在循环引用，请重新维护流程。"), out.toString());
        // Of all the save attempts in the script, exactly one succeeds.
        assertEquals(1, out.stream().filter(l -> l.startsWith("saved ")).count(), out.toString());
    }

    @Test
    void deletingSeveralStepsRemovesEachFromThePredecessors() throws IOException {
        List<String> out = run("paybizproc-deleteentry.json");
        assertTrue(out.contains("move entryentity[2] to 1") && out.contains("tip 无法下移所选行。"), out.toString());
        String saved = out.stream().filter(l -> l.startsWith("saved hsbs_paybizproc 5001")).findFirst().orElse("");
        // After the deletions, 1003 keeps only the preset id as its predecessor.
        assertTrue(saved.contains("paybizaction=1003, prepaybizaction=[1139088596750377984]"), saved);
    }

    @Test
    void aNewProcessStartsWithThePresetStartAndEndSteps() {
        // Adds step 1001 to a new process, gives rows 1 and 2 their predecessors, then saves and
        // opens the flowchart.
        List<String> out = Launcher.run("{'store': {'hsbs_paybizaction': [{'id': 1001, 'name': 'Calculate', 'steptype': '2', 'status': 'C',"
                + " 'enable': '1'}]}, 'open': {'form': 'hsbs_paybizproc', 'status': 'ADDNEW'}, 'steps': [{'op': 'addpaytask'}, {'pick': [1001]},"
                + " {'set': 'prepaybizaction', 'row': 1, 'value': [1139088596750377984]}, {'set': 'prepaybizaction', 'row': 2, 'value': [1001]},"
                + " {'op': 'save'}, {'op': 'viewflowchart'}]}");
        assertTrue(out.contains("op save ok"), out.toString());
        // The flowchart holds the 开始 task and links 1001 to the preset id 1139088905400819712.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("showform hsbs_paybizflowchart") && l.contains("{\"payTaskName\":\"开始\"}")
                && l.contains("\"1001\":[1139088905400819712]")), out.toString());
    }
}
