/*
 * Models a data source address of the form type:name/path?query, built either from its parts or by
 * parsing a string. The three-part constructor assembles the string with constructUrl. The string
 * constructor stores the string and lets parseUrl split it into type, name, path and the inherited
 * properties map filled from the query. File urls keep everything after the type as the path,
 * while other types split a name from a slash-led path.
 */
package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class Url extends VarProperties<Url> {
    private String url;
    private String type;
    private String name;
    private String path;

    public Url(String type, String name, String path) {
        Dtils.checkNotBlank("type", type);

        this.type = type;
        this.name = name;
        this.path = path;

        this.url = constructUrl();
    }

    private String constructUrl() {
        StringBuilder sb = new StringBuilder(type);
        // DataSourceType.valueOf throws IllegalArgumentException unless type matches an enum
        // constant name exactly. For a non-file type with name sales and path /orders the result
        // is type:sales/orders, so path must start with a slash to parse back the same way.
        if(DataSourceType.valueOf(type).isFile()) {
            sb.append("://");
        } else {
            sb.append(":");
        }
        if(StringUtils.isNotBlank(name)) {
            sb.append(name);
        }
        if(StringUtils.isNotBlank(path)) {
            sb.append(path);
        }

        return sb.toString();
    }

    public Url(String url) {
        if(!StringUtils.isBlank(url)) {
            this.url = url;

            parseUrl();
        } else {
            throw new IllegalArgumentException("Url string cannot blank");
        }
    }

    protected void parseUrl() {
        try {
            // Every exception in this block, including these BusinessExceptions, is caught at the
            // end and rethrown wrapped in a SystemException.
            if (!url.contains(":")) {
                throw new BusinessException(
                        "Url [" + url + "] doesn't have datasource type prefix.");
            }
            // Only the text before the first colon is the type, so later colons stay in the
            // remainder.
            this.type = StringUtils.substringBefore(url, ":");

            if(StringUtils.isBlank(this.type)) {
                throw new BusinessException("Could not parse url string ["+url+"]. Type is missing");
            }

            String urlWithoutType = StringUtils.substringAfter(url, ":");
            // file url is like file:///clouddata/path
            if("file".equalsIgnoreCase(type)) {
                if(urlWithoutType.startsWith("//")) {
                    urlWithoutType = urlWithoutType.replaceFirst("//", "");
                }
                this.path = urlWithoutType;
            } else {
                // url is like db:dbname
                // url is like db:dbname/path
                String noqueryUrl = StringUtils.substringBefore(urlWithoutType, "?");
                // Example: sales/orders/open?x=1 gives the name sales and the path orders/open,
                // which becomes /orders/open below; with no slash the path is empty and stays so.
                this.name = StringUtils.substringBefore(noqueryUrl, "/");
                this.path = StringUtils.substringAfter(noqueryUrl, "/");
                if(StringUtils.isNotBlank(this.path)) {
                    this.path = "/" + this.path;
                }
            }

            // Read from the full remainder, so file urls with a query also get properties; a blank
            // query leaves properties untouched.
            String query = StringUtils.substringAfter(urlWithoutType, "?");
            if (!StringUtils.isBlank(query)) {
                properties = parseQuery(query);
            }

        } catch (Exception e) {
            throw new SystemException("Exception while parsing the uri " + url, e);
        }
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Splits on & and then on =, padding each piece to two slots, so a bare key like flag maps to
     * null and text after a second = is dropped. Keys and values are URL-decoded, and repeated
     * keys gather their values in order before Dtils.toCsv merges them; a=1&a=2&b=x%20y gives a
     * from the list 1,2 and b as x y.
     */
    public Map<String, Object> parseQuery(String queryString) {

        Map<String, List<String>> valuesByKey = Pattern.compile("&").splitAsStream(queryString)
                .map(s -> Arrays.copyOf(s.split("="), 2))
                .collect(Collectors.groupingBy(s -> Url.decode(s[0]),
                        Collectors.mapping(s -> Url.decode(s[1]), Collectors.toList())));

        Map<String, Object> params = new HashMap<>();
        valuesByKey.forEach((key, value) -> params.put(key, Dtils.toCsv(value)));
        return params;
    }
    /**
     * A null input returns null, which the padded missing values from parseQuery rely on.
     */
    private static String decode(final String encoded) {
        try {
            return encoded == null ? null : URLDecoder.decode(encoded,
                    "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException("Impossible: UTF-8 is a required encoding", e);
        }
    }

    public boolean isFile(){
        return "file".equalsIgnoreCase(type);
    }

    public boolean isSfdc() {
        return "sfdc".equalsIgnoreCase(type);
    }

    public boolean isDb() {
        return "db".equalsIgnoreCase(type);
    }

    public boolean isFileDs() {
        return "fileds".equalsIgnoreCase(type);
    }

    public boolean isS3() {
        return "s3".equalsIgnoreCase(type);
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url;
    }

    /*
    The file url in format
     file:///all/clouddata/filename.csv
    * */
    public static String getFilePath(String url) {
        return new Url(url).getPath();
    }

    public static String getDsName(String info) {
        return new Url(info).getName();
    }

    /*
     Format of stored SFDC format sfdc:sfdc-connection
    * */
    public static boolean isSfdc(String url) {
        // A case-sensitive prefix check, unlike the instance isSfdc, so SFDC:x gives false here.
        if(StringUtils.isNotBlank(url) && url.startsWith("sfdc:")) {
            return true;
        }

        return false;
    }

    public static boolean isFileDs(String url) {
        if(StringUtils.isNotBlank(url) && url.startsWith("fileds:")) {
            return true;
        }

        return false;
    }

    /*
     Builds the sfdc url for the given connection name
     */
    public static String getSfdcUrl(String connName) {
        return "sfdc:" + connName;
    }

    public static String getSfdcName(String url) {
        return new Url(url).getName();
    }

    public static String getFileDsUrl(String connName) {
        return "fileds:" + connName;
    }

    public static String getFileUrl(String path) {
        return "file://" + path;
    }

    public boolean isGSheet() {
        return "gsheet".equalsIgnoreCase(type);
    }
}
