// Stand-in for the platform's listener of cell formatting.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent event);
}
