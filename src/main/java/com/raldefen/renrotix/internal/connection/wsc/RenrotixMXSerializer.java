/*
 * Writes XML without namespace prefixes or declarations. The only exception is the first start
 * tag, which gets the default metadata namespace. End tags are written by plain name. The rootTag
 * flag is kept per instance, so each instance adds the declaration to one root element only.
 */
package com.raldefen.renrotix.internal.connection.wsc;

import com.sforce.ws.parser.MXSerializer;

import java.io.IOException;

public class RenrotixMXSerializer extends MXSerializer {

	/**
	 * Set to false by the first startTag call. A later document written with the same instance
	 * gets no namespace declaration.
	 */
	private boolean rootTag = true;
	
	@Override
	public MXSerializer startTag(String namespace, String name)
			throws IOException {
		
		if (startTagIncomplete) {
            closeStartTag();
        }
        seenBracketBracket = false;
        seenBracket = false;
        if (doIndent && depth > 0 && seenTag) {
            writeIndent();
        }
        seenTag = true;
        setPrefixCalled = false;
        startTagIncomplete = true;
        depth++;
        
        // Grows the per-depth element arrays before depth outgrows them, since endTag indexes
        // elNamespaceCount by depth.
        if(depth + 1 >= elName.length)
        {
            ensureElementsCapacity();
        }
           
           // The namespace argument is ignored, and the name is written exactly as passed.
           out.write('<');

           out.write(name);
           // the metadata namespace is declared once, on the root element only
           if(rootTag) {
        	   rootTag = false;
        	   out.write(" xmlns=\"http://soap.sforce.com/2006/04/metadata\"");
           }

        
		return this;
	}

	
	@Override
	public MXSerializer endTag(String namespace, String name)
			throws IOException {
		seenBracketBracket = false;
        seenBracket = false;
         // A start tag that is still open means nothing was written inside the element, so it is
         // closed as a self-closing tag, e.g. "<Foo />".
         if (startTagIncomplete) {
            out.write(" />");
            
            depth--;

        } else {
            depth--;

            if (doIndent && seenTag) writeIndent();

            out.write("</");
            out.write(name);
            out.write('>');

        }
        // After depth is decremented, the namespace end is reset to the count recorded for the
        // enclosing level.
        namespaceEnd = elNamespaceCount [ depth ];

        startTagIncomplete = false;
        seenTag = true;
        
		return this;
	}

}
