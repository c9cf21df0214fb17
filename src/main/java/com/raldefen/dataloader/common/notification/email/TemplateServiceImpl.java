/*
 * Loads text resources from the thread context class loader and renders them as Handlebars
 * templates. renderResource joins the two steps: it reads the resource as UTF-8 text, compiles it
 * inline, applies the data and wraps any failure in a SystemException. One Handlebars instance
 * with the string helpers registered serves every render call on this object.
 */
package com.raldefen.dataloader.common.notification.email;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.Template;
import com.github.jknack.handlebars.helper.StringHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import org.apache.commons.io.IOUtils;

public class TemplateServiceImpl {
    private Handlebars handlebars = new Handlebars();

    public TemplateServiceImpl() {
        // Makes the Handlebars string helpers available to every template this instance compiles.
        handlebars.registerHelpers(StringHelpers.class);
    }

    public static InputStream getResourceStream(String path) {
        // The class loader resolves the path from the classpath root, written without a leading
        // slash.
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        if (in == null) {
            // A missing resource fails here with a BusinessException instead of returning null.
            throw new BusinessException("Error loading the resource from path " + path + ". InputStream returned as null.");
        }
        return in;
    }

    public static String getResourceString(String path) {
        InputStream in = null;
        try {
            in = getResourceStream(path);
            // Content is decoded as UTF-8 whatever the platform default charset is.
            String content = IOUtils.toString(in, StandardCharsets.UTF_8);
            Dtils.closeQuietly(in);
            return content;
        } catch (IOException e) {
            // A read failure returns null instead of throwing.
            return null;
        }
    }

    public String renderResource(String resourceName, Object data) {
        try {
            return this.render(getResourceString(resourceName), data);
        } catch (Exception e) {
            // A missing resource, a read error and a render error all surface as this one
            // SystemException, carrying the resource name.
            throw new SystemException("Exception while reading the classpath resource " + resourceName, e);
        }
    }

    public String render(String content, Object data) {
        try {
            Template template = handlebars.compileInline(content);
            return template.apply(data);
        } catch (Exception e) {
            // The message holds the whole template text and the data's toString, so it can be
            // long.
            throw new RuntimeException(MessageFormat.format("Exception while rendering the template [{0}] and data [{1}]", content, data), e);
        }
    }
}
