// Stand-in for the platform's listener of a filter container's search click.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void search(SearchClickEvent evt);
}
