/*
 * Parses a property-list XML stream into a flat list of single-entry maps, one for each key whose
 * value is a string, integer, data or boolean element. parsePlist walks every element in document
 * order, pairs each key with the element right after it, and asks getPlistValueType how to read
 * that value. Nesting is not kept: keys inside nested dicts and arrays land in the same list in
 * the order they appear.
 */
package com.dortarex.mixin.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtils {

    /** 解析服务端返回的plist文件 **/
    public static List<HashMap<String, String>> parsePlist(InputStream in) {
        // Returned even after a failure, holding the pairs added before the error.
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // 禁止解析外部实体，解析器不支持这些特性时忽略
        try {
            // External entity loading is switched off; a parser that rejects a feature only prints
            // the exception and parsing goes on.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        dbf.setExpandEntityReferences(false);

        try {
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document doc = builder.parse(in);
            Element docElement = doc.getDocumentElement();

            // 只获取所有的子元素，无论层级
            NodeList properties = docElement.getElementsByTagName("*");

            // 不要以为properties里面只有dict中的子元素，array、plist里面的子元素也都总有
            HashMap<String, String> map = null;
            int index = 0;
            for (int i = 0; i < properties.getLength(); i++) {
                Node property = properties.item(i);
                String nodesName = property.getNodeName();

                if (nodesName.equals("key")) {
                    // An empty key element has no child, and the exception that follows ends
                    // parsing with the partial list.
                    String keyValue = property.getFirstChild().getNodeValue();

                    // The grandparent is tested because a key's parent is its dict; e.g. plist,
                    // then dict, then key passes with grandparent plist.
                    String parentNodeName = property.getParentNode().getParentNode().getNodeName();

                    if (parentNodeName.equals("plist") || parentNodeName.equals("array")
                            || parentNodeName.equals("dict")) {
                        // Because a key holds only text, the next element in document order is its
                        // value; after the last element this is null and the exception stops the
                        // loop.
                        Node valueProNode = properties.item(i + 1);

                        String valueObject = valueProNode.getNodeName();
                        int valueType = getPlistValueType(valueObject);

                        switch (valueType) {
                        case 1:
                            // Text values are trimmed, e.g. a string element holding " 1.2 "
                            // yields 1.2; an empty element gets no value and is dropped.
                            Node firstChild = valueProNode.getFirstChild();
                            if (firstChild != null) {
                                valueObject = firstChild.getNodeValue().trim();
                            } else {
                                valueObject = null;
                            }

                            break;
                        case 2:
                            // Boolean elements carry no text, so their name, true or false,
                            // becomes the value.
                            valueObject = valueProNode.getNodeName();
                            break;
                        default:
                            // A dict value (type 3) or an unknown type stores nothing; the nested
                            // dict's own keys are still collected when the loop reaches them.
                            valueObject = null;
                            break;
                        }

                        if (valueObject != null) {
                            map = new HashMap<String, String>();
                            map.put(keyValue, valueObject);
                            // index always equals the list size here, so this appends.
                            list.add(index, map);

                            index++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed here on every path, so callers can't read from it afterwards.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return list;
    }

    // <string>、<integer>、<data>是1；<true/>、<false/>是2；<dict>是3；其余是-1
    private static int getPlistValueType(String valueObject) {
        if (valueObject.equals("string") || valueObject.equals("integer") || valueObject.equals("data")) {
            return 1;
        } else if (valueObject.equals("true") || valueObject.equals("false")) {
            return 2;
        } else if (valueObject.equals("dict")) {
            return 3;
        }

        return -1;
    }
}
