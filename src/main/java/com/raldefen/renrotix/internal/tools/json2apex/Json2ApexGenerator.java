/*
 * Turns a JSON string into Apex source text. Jackson first parses the JSON into generic maps,
 * lists and scalars. A TypeFactory then derives the root ApexType, the classes and types it needs,
 * and whether explicit parse code is required. These values go into one binding map, which renders
 * a class template and a test template, and the two texts are joined with a blank line.
 */
package com.raldefen.renrotix.internal.tools.json2apex;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.renrotix.internal.utils.TemplateService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class Json2ApexGenerator {
    public String generate(String json, String className, boolean createParseCode) {
        // Both inputs are trimmed before the try, so a null argument throws here without passing
        // through SysEx.handle.
        json = json.trim();
        className = className.trim();
        try {
            ObjectMapper m = new ObjectMapper();
            Object o = m.readValue(json, Object.class);
            TypeFactory factory = new TypeFactory();
            ApexType root = factory.typeOfObject(className, o);
            // Read only after typeOfObject has walked the whole parsed value.
            boolean needsParse = factory.shouldGenerateExplicitParse();
            
            Map<String, Object> templateBinding = new HashMap<>();
            templateBinding.put("className", className);
            templateBinding.put("json", json);
            templateBinding.put("root", root);
            templateBinding.put("classes", factory.getClasses());
            templateBinding.put("types", factory.allTypes());
            templateBinding.put("needsExplictParse", needsParse);
            
            return renderApex("Class.txt", "Test.txt", className, templateBinding);
        } catch (Exception e) {
            // Parse and template errors are rethrown through SysEx.handle, and the dialog shows
            // their message.
            throw SysEx.handle(e);
        }
    }

    String renderApex(String primaryTemplate, String testCodeTemplate, String className, Map<String, Object> templateBinding) {
        // The test template is rendered before the class template, but the class text comes first
        // in the result.
        String test = applyTemplate(testCodeTemplate, templateBinding);
        String primary = applyTemplate(primaryTemplate, templateBinding);
        return primary + "\n\n" + test;
    }

    String applyTemplate(String templateName, Map<String, Object> args) {
        // Template names resolve under this fixed resource folder, so Class.txt becomes
        // .../json2apex/model/Class.txt.
        return TemplateService.instance.render("com/raldefen/renrotix/internal/tools/json2apex/model/" + templateName, args);
    }

    /**
     * Prints the output for a sample object whose two fields hold nested objects of the same
     * shape.
     */
    public static void main(String[] args) {
        String generate = new Json2ApexGenerator().generate(
            "{\n" +
            "    \"createdBy\"  : {\"name\" : \"Alex\", \"username\" :\"@alexsample\" },\n" +
            "    \"modifiedBy\" : {\"name\" : \"Alex\", \"username\" :\"@alexsample\" }\n" +
            "}",
            "ApexClass",
            false
        );
        System.out.println(generate);
    }
}
