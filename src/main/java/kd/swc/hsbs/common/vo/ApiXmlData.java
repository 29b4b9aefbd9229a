/*
 * Holds one parsed API description as XmlUtils.parse fills it: the numeric id, the type attribute
 * kept as text, and the output parameters in document order.
 */
package kd.swc.hsbs.common.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed API description: its id, its API type ("1", "2" or "3") and its output parameters.
 */
public class ApiXmlData {
    private Long id;
    private String apiType;
    /**
     * Starts empty, and the setter swaps null for a new empty list, so getOutputParams never
     * returns null and parse can append to it directly.
     */
    private List<ApiXmlParam> outputParams = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getApiType() {
        return apiType;
    }

    public void setApiType(String apiType) {
        this.apiType = apiType;
    }

    public List<ApiXmlParam> getOutputParams() {
        return outputParams;
    }

    public void setOutputParams(List<ApiXmlParam> outputParams) {
        this.outputParams = outputParams == null ? new ArrayList<>() : outputParams;
    }
}
