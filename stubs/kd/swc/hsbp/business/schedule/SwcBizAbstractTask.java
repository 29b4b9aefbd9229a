// Replacement for the sibling module's base of business schedule tasks (kd.swc.hsbp): a task run with its parameters.
package kd.swc.hsbp.business.schedule;

import java.util.Map;

public abstract class SwcBizAbstractTask {
    public abstract void execute(Map<String, Object> params);
}
