// Replacement for the HR export framework's plug-in interface: the export events, each doing nothing by default.
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {
    default void afterQueryData(AfterQueryDataEventArgs args) {
    }

    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
