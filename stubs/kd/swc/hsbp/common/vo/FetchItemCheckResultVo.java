// Replacement for the sibling module's fetch-item check result: a result code ("0" fine, "1" cycle, "2" too deep, "3" used) and item names.
package kd.swc.hsbp.common.vo;

import java.util.ArrayList;
import java.util.List;

public class FetchItemCheckResultVo {
    private String result = "0";
    private List<String> fetchItemList = new ArrayList<>();

    public FetchItemCheckResultVo() {
    }

    public FetchItemCheckResultVo(String result, List<String> fetchItemList) {
        this.result = result;
        this.fetchItemList = fetchItemList;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public List<String> getFetchItemList() {
        return fetchItemList;
    }

    public void setFetchItemList(List<String> fetchItemList) {
        this.fetchItemList = fetchItemList;
    }
}
