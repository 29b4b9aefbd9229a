// Stand-in for the platform's operation column of an entry grid: a column of operation links per row.
package kd.bos.form.control;

public class OperationColumn extends Control {
}
