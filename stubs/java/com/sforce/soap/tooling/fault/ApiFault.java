// Stand-in for Salesforce's generated tooling API stubs, which no registry serves: only the members this project calls, written from its callers, on WSC's runtime.
package com.sforce.soap.tooling.fault;

import java.io.IOException;

import javax.xml.namespace.QName;

import com.sforce.soap.tooling.SoapElement;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.SoapFaultException;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;

/**
 * The detail of a tooling SOAP fault (any fault type in urn:fault.tooling.soap.sforce.com). WSC's
 * SoapConnection sets the fault code from faultcode after loading it.
 */
public class ApiFault extends SoapFaultException implements XMLizable {
    public static final String NS = "urn:fault.tooling.soap.sforce.com";

    private String exceptionCode;
    private String exceptionMessage;

    public String getExceptionCode() {
        return exceptionCode;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    @Override
    public void load(XmlInputStream in, TypeMapper tm) throws IOException, ConnectionException {
        SoapElement e = new SoapElement();
        e.load(in, tm);
        exceptionCode = e.text("exceptionCode");
        exceptionMessage = e.text("exceptionMessage");
    }

    @Override
    public void write(QName name, XmlOutputStream out, TypeMapper tm) throws IOException {
        out.writeStartTag(name.getNamespaceURI(), name.getLocalPart());
        out.writeStringElement(NS, "exceptionCode", exceptionCode);
        out.writeStringElement(NS, "exceptionMessage", exceptionMessage);
        out.writeEndTag(name.getNamespaceURI(), name.getLocalPart());
    }

    @Override
    public String toString() {
        return "[ApiFault exceptionCode='" + exceptionCode + "' exceptionMessage='" + exceptionMessage + "']";
    }
}
