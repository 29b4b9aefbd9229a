/*
 * Turns an API description XML string into an ApiXmlData. The root element's id and type
 * attributes become the data's id and API type, whatever the root's tag is. Every param element
 * under every output element becomes one ApiXmlParam, appended in document order. Attributes
 * absent from a param come back as empty strings, as DOM getAttribute returns them.
 */
package kd.swc.hsbs.common.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import kd.swc.hsbs.common.vo.ApiXmlData;
import kd.swc.hsbs.common.vo.ApiXmlParam;

/**
 * Reads API description documents of the form
 * {@code <api id="1001" type="1"><output><param key=".." name=".." type="java.lang.String" entityNumber=".."
 * entityName=".." queryField=".." queryFieldRelEntity=".."/></output></api>}.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * Malformed XML surfaces as SAXException. A missing or non-numeric id attribute makes
     * Long.valueOf throw NumberFormatException before any param is read.
     */
    public static ApiXmlData parse(String xml) throws ParserConfigurationException, SAXException, IOException {
        Element api = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        ApiXmlData data = new ApiXmlData();
        data.setId(Long.valueOf(api.getAttribute("id")));
        data.setApiType(api.getAttribute("type"));
        NodeList outputs = api.getElementsByTagName("output");
        for (int i = 0; i < outputs.getLength(); i++) {
            // getElementsByTagName searches all descendants, so params nested deeper inside an
            // output still count, and two output elements contribute their params one after the
            // other.
            NodeList params = ((Element) outputs.item(i)).getElementsByTagName("param");
            for (int j = 0; j < params.getLength(); j++) {
                Element p = (Element) params.item(j);
                ApiXmlParam param = new ApiXmlParam();
                param.setKey(p.getAttribute("key"));
                param.setName(p.getAttribute("name"));
                param.setType(p.getAttribute("type"));
                param.setEntityNumber(p.getAttribute("entityNumber"));
                param.setEntityName(p.getAttribute("entityName"));
                param.setQueryField(p.getAttribute("queryField"));
                param.setQueryFieldRelEntity(p.getAttribute("queryFieldRelEntity"));
                data.getOutputParams().add(param);
            }
        }
        return data;
    }
}
