// Replacement for the sibling module's edit base of history base data with a summary panel (kd.swc.hsbp): a subclass
// names the header fields that the summary always shows.
package kd.swc.hsbp.formplugin.web;

import java.util.ArrayList;
import java.util.List;

public class SWCHisBaseDataSummaryEdit extends SWCDataBaseEdit {
    /** The fields the summary panel always shows. */
    protected List<String> getFixSummarykeyList() {
        return new ArrayList<>();
    }
}
