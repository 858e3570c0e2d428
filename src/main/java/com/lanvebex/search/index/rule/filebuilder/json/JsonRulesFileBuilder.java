/*
 * Serializes a list of rules into one JSON document, an object whose "rules" array holds one
 * object per rule, and writes it as UTF-8 to the path given at construction. buildJsonRulesFile
 * builds each rule's object through toJson. toJson writes the name, context and mime type common
 * to all rules, then adds the fields of the concrete subclass. Write failures are logged and
 * reported as a false return instead of being thrown. Whether the output is indented is fixed per
 * builder instance.
 */
package com.lanvebex.search.index.rule.filebuilder.json;

import com.calnera.search.Log;
import com.lanvebex.search.index.rule.StructureRule;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonWriter;
import jakarta.json.JsonWriterFactory;
import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Writes rules as the JSON file read by the consolidation server processors:
 * <tt>{"rules":[{"name":..., "context":..., "mimeType":..., ...}]}</tt>.
 */
public class JsonRulesFileBuilder {

    private final String filePath;
    private final boolean prettyPrinting;

    public JsonRulesFileBuilder(String filePath, boolean prettyPrinting) {
        this.filePath = filePath;
        this.prettyPrinting = prettyPrinting;
    }

    /**
     * @return true when the file was written
     */
    public boolean buildJsonRulesFile(List<StructureRule> rules) {
        final JsonArrayBuilder array = Json.createArrayBuilder();
        // Rules are converted before the file is opened, in list order. An exception from a
        // builder here, for instance a null name, is outside the try below, so it propagates and
        // is not turned into false.
        for (StructureRule rule : rules) {
            array.add(toJson(rule));
        }
        // The pretty-printing key is passed only when requested. The empty map leaves the factory
        // at its default compact output.
        final Map<String, ?> config = prettyPrinting ? Collections.singletonMap(JsonGenerator.PRETTY_PRINTING, Boolean.TRUE)
                : Collections.<String, Object>emptyMap();
        final JsonWriterFactory factory = Json.createWriterFactory(config);
        // newBufferedWriter truncates an existing file, so each call replaces the previous rules
        // file instead of appending to it.
        try (Writer out = Files.newBufferedWriter(Paths.get(filePath), StandardCharsets.UTF_8);
                JsonWriter writer = factory.createWriter(out)) {
            writer.writeObject(Json.createObjectBuilder().add("rules", array).build());
            return true;
        } catch (IOException | RuntimeException e) {
            Log.OLOGGER.error(Log.getTenantMarker(), "Could not write rules file '{}'", filePath, e);
            return false;
        }
    }

    private static JsonObjectBuilder toJson(StructureRule rule) {
        final JsonObjectBuilder json = Json.createObjectBuilder()
                .add("name", rule.getName())
                .add("context", rule.getRuleContext().name())
                .add("mimeType", rule.getMimeType().toString());
        // Fields beyond the common three depend on the subclass. A rule of any other subclass is
        // written with name, context and mimeType only.
        if (rule instanceof StructureRule.SDCRule) {
            final StructureRule.SDCRule sdcRule = (StructureRule.SDCRule) rule;
            final JsonArrayBuilder types = Json.createArrayBuilder();
            for (String type : sdcRule.getProcessedTypes()) {
                types.add(type);
            }
            json.add("processedDocumentTypes", types);
            json.add("graphMatchingExpression", sdcRule.getGraphMatchingExpression());
            final JsonArrayBuilder metas = Json.createArrayBuilder();
            // The rule stores metas as target to source, so each entry's value becomes "source"
            // and its key "target". For example, addMeta("title", "doc_title") is written as
            // {"source":"title","target":"doc_title"}.
            for (Map.Entry<String, String> meta : sdcRule.getMetas().entrySet()) {
                metas.add(Json.createObjectBuilder().add("source", meta.getValue()).add("target", meta.getKey()));
            }
            json.add("metas", metas);
            final JsonArrayBuilder constants = Json.createArrayBuilder();
            for (Map.Entry<String, String> meta : sdcRule.getConstantMetas().entrySet()) {
                constants.add(Json.createObjectBuilder().add("target", meta.getKey()).add("value", meta.getValue()));
            }
            json.add("constantMetas", constants);
        } else if (rule instanceof StructureRule.SDCJavaRule) {
            final StructureRule.SDCJavaRule javaRule = (StructureRule.SDCJavaRule) rule;
            json.add("className", javaRule.getClassName());
            json.add("code", javaRule.getCode());
        }
        return json;
    }
}
