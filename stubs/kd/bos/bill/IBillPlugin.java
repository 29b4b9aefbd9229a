// Stand-in for the platform's bill plug-in interface; its events all have a default.
package kd.bos.bill;

public interface IBillPlugin {
}
