// Stand-in for the platform's sub-entry grid: the rows of the parent entry's current row.
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
