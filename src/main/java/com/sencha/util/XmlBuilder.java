package com.sencha.util;

import java.util.Stack;

/**
 * Builder pattern for building element trees with well-formed end tags.
 * Takes care of all escaping issues.
 */
public class XmlBuilder {
    public XmlBuilder(StringBuilder xml) {
        // When a builder is given, output is appended to that caller-owned builder.
        _xml = xml == null ? new StringBuilder() : xml;
    }

    public XmlBuilder() { this(null); }

    /**
     * Begins an element, adding a new level to the element stack.
     */
    public XmlBuilder beginElement(String name) {
        // Closes the parent's open start tag before the child is written.
        startContent();
        _elementStack.push(new Element(name));
        return this;
    }

    public XmlBuilder endElement() {
        // Calling this with no open element throws EmptyStackException.
        Element cur = _elementStack.pop();
        cur.end();
        return this;
    }

    /**
     * Adds an attribute to the current element; the value is escaped and
     * null values are skipped. Must be called before any content is added
     * to the element.
     */
    public XmlBuilder addAttribute(String name, Object value) {
        if (value != null) {
            String str = value.toString();
            String esc = StringUtil.escapeXmlAttr(str);
            // Written straight to the output, so it lands inside the start tag only while the tag
            // is still open, before any child or text.
            _xml.append(' ').append(name).append("=\"").append(esc).append('"');
        }
        return this;
    }

    public XmlBuilder addText(String s) {
        if (s != null) {
            startContent();
            String esc = StringUtil.escapeXml(s);
            _xml.append(_indent).append(esc);
            // Every text chunk ends on its own line.
            if (!s.endsWith("\n")) {
                _xml.append('\n');
            }
        }
        return this;
    }

    public String getIndentText() {
        return _indentText;
    }

    public void setIndentText(String s) {
        _indentText = s;
    }

    @Override
    public String toString() {
        return _xml.toString();
    }

    // Class Implementation

    private void startContent() {
        if (!_elementStack.isEmpty()) {
            Element cur = _elementStack.lastElement();
            cur.startContent();
        }
    }

    // Class Members

    private final Stack<Element> _elementStack = new Stack<Element>();
    private final StringBuilder _xml;
    private String _indentText = "\t";
    private String _indent = "";

    // Inner Classes

    private class Element {

        Element(String name) {
            _name = name;
            // The start tag is left open ("<name") so attributes can follow.
            _xml.append(_indent).append('<').append(name);
        }

        public String getName() {
            return _name;
        }

        public void end() {
            if (_empty) {
                // An element that never received content self-closes, e.g. "<a/>".
                _xml.append("/>\n");
            } else {
                if (_indent.length() > 0) {
                    // Strips the current indent text's length, so setIndentText should only change
                    // while no element is open.
                    _indent = _indent.substring(0, _indent.length() - _indentText.length());
                }
                _xml.append(_indent).append("</").append(_name).append(">\n");
            }
        }

        public void startContent() {
            if (_empty) {
                _empty = false;
                _xml.append(">\n");
                // The indent grows once per element, at its first content.
                _indent += _indentText;
            }
        }

        private String _name;
        private boolean _empty = true;
    }
}
