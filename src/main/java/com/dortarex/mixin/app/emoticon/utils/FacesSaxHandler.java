/*
 * Turns a SAX parse into FacesBean objects by counting closed elements, not by reading their
 * names. characters keeps the latest text and starts a new bean when the count is 0. endElement
 * copies that text into the bean at counts 2, 4, 6 and 8 and adds the bean at 8, so every nine
 * elements give one bean.
 */
package com.dortarex.mixin.app.emoticon.utils;

import com.dortarex.mixin.app.emoticon.bean.FacesBean;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FacesSaxHandler extends DefaultHandler {
    /** 解析到第几个元素 **/
    private int elementIndex = 0;

    /** 当前解析到的表情包 **/
    private FacesBean currentFace = null;

    /** 解析出的表情包集合 **/
    private List<FacesBean> faces = new ArrayList<FacesBean>();

    /** 临时存放 **/
    private String currentText;

    /**
     * Beans are appended to the list passed in, which replaces the list created at the field.
     */
    public FacesSaxHandler(List<FacesBean> faces) {
        this.faces = faces;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        currentText = new String(ch, start, length);
        if (elementIndex == 9) { // 每9个元素重新计数
            elementIndex = 0;
        }

        if (elementIndex == 0) {
            currentFace = new FacesBean();
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);

        // For example, the second element to close copies its text into both path and nameZhCn.
        // The ninth only raises the count to 9, which the next characters call resets to 0.
        elementIndex ++;

        // 正好每9个元素封装成一个表情包。
        if(elementIndex == 2) {
            currentFace.setPath(currentText);
            currentFace.setNameZhCn(currentText);
        } else if(elementIndex == 4) {
            currentFace.setDetailEn(currentText);
            currentFace.setDetail(currentText);
        } else if(elementIndex == 6) {
            currentFace.setNameEn(currentText);
        } else if(elementIndex == 8) {
            currentFace.setDetailEn2(currentText);
            faces.add(currentFace);
        }
    }
}
