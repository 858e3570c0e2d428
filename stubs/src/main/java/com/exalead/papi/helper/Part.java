/* Stand-in for the CloudView push API (com.exalead.papi.helper): one part (binary content) of a pushed document. */
package com.exalead.papi.helper;

import com.exalead.papi.helper.stream.ByteArrayContentStream;
import com.exalead.papi.helper.stream.ContentStreamSafe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Part {

    private final String name;
    private final ContentStreamSafe content;
    private String fileName;
    private String certifiedMime;
    private final Map<String, List<String>> directives = new LinkedHashMap<>();

    public Part(String name, byte[] content) {
        this(name, new ByteArrayContentStream(content));
    }

    public Part(String name, ContentStreamSafe content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public ContentStreamSafe getContentStreamSafe() {
        return content;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCertifiedMime() {
        return certifiedMime;
    }

    public void setCertifiedMime(String certifiedMime) {
        this.certifiedMime = certifiedMime;
    }

    public void addCustomDirective(String key, String value) {
        directives.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public Map<String, List<String>> getDirectives() {
        return directives;
    }
}
