/* Stand-in for the PLM kernel's JDL library (com.calnera.jdl): loads the selects of many objects at once (through the MQL interpreter's selects). */
package com.calnera.jdl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import matrix.db.kernel.Mql;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

public class bosSelectDataLoader {

    private final bosSession session;
    private boolean businessObjects;
    private bosSelectableMapSt[] selectables;
    private boolean allowPartial;

    public bosSelectDataLoader(bosSession session) {
        this.session = session;
    }

    /**
     * @param businessObjects true to load business objects, false for relationships
     * @param selectables the selects to load, per type
     * @param allowPartial whether a load may answer part of the objects
     */
    public void init(boolean businessObjects, bosSelectableMapSt[] selectables, boolean allowPartial)
            throws MatrixException {
        this.businessObjects = businessObjects;
        this.selectables = selectables;
        this.allowPartial = allowPartial;
    }

    /**
     * Loads the selects of the objects: {@code ids} holds pairs id, type. The selects of an object are those
     * of the map naming its type, else those of the map with the type "". Several values of a select are
     * joined by \u0007. A missing object makes an error message, unless partial answers are allowed.
     */
    public bosSelectObjectsDataSt load(String[] ids) throws MatrixException {
        List<String> strings = new ArrayList<>();
        Map<String, Integer> positions = new HashMap<>();
        List<bosSelectArraySt> list = new ArrayList<>();
        SimpleDateFormat dates = DateFormatUtil.initDateFormat(session.getContext(), Locale.US);
        for (int i = 0; i + 1 < ids.length; i += 2) {
            String[] selects = selectsOf(ids[i + 1]);
            Map<String, List<String>> names = Mql.select(session.getContext(), businessObjects, ids[i],
                    new String[] { "attribute" });
            selects = expand(selects, names == null ? new ArrayList<>() : names.get("attribute"));
            Map<String, List<String>> values = Mql.select(session.getContext(), businessObjects, ids[i], selects);
            if (values == null) {
                if (allowPartial) {
                    continue;
                }
                return new bosSelectObjectsDataSt(null,
                        (businessObjects ? "Business object '" : "Connection '") + ids[i] + "' does not exist");
            }
            List<bosSelectDataSt> data = new ArrayList<>();
            for (Map.Entry<String, List<String>> select : values.entrySet()) {
                String value = String.join("\u0007", select.getValue());
                data.add(new bosSelectDataSt(position(select.getKey(), strings, positions),
                        position(value, strings, positions), seconds(select.getKey(), select.getValue(), dates)));
            }
            list.add(new bosSelectArraySt(ids[i], data.toArray(new bosSelectDataSt[0])));
        }
        return new bosSelectObjectsDataSt(
                new bosSelectObjectsSt(list.toArray(new bosSelectArraySt[0]), strings.toArray(new String[0])), null);
    }

    /** The selects of the maps naming the type and of the map with the type "" (those of every object). */
    private String[] selectsOf(String type) {
        List<String> selects = new ArrayList<>();
        for (bosSelectableMapSt map : selectables) {
            for (String mapType : map.types) {
                if (mapType.equals(type) || mapType.isEmpty()) {
                    for (String select : map.selectables) {
                        if (!selects.contains(select)) {
                            selects.add(select);
                        }
                    }
                    break;
                }
            }
        }
        return selects.toArray(new String[0]);
    }

    /**
     * "attribute[].value" stands for attribute[A].value of each attribute A of the object; the other selects
     * over all members ("attribute[].inputvalue", "state[].actual", ...) load nothing in the stand-in (no units,
     * no states), like the links selects the stand-in has no data for.
     */
    private static String[] expand(String[] selects, List<String> attributes) {
        List<String> expanded = new ArrayList<>();
        for (String select : selects) {
            if (select.equals("attribute[].value")) {
                for (String attribute : attributes) {
                    expanded.add("attribute[" + attribute + "].value");
                }
            } else if (!select.contains("[]") && !select.startsWith("links.")) {
                expanded.add(select);
            }
        }
        return expanded.toArray(new String[0]);
    }

    private static int position(String text, List<String> strings, Map<String, Integer> positions) {
        return positions.computeIfAbsent(text, t -> {
            strings.add(t);
            return strings.size() - 1;
        });
    }

    /** The first value in seconds since 1970 for the dates originated and modified, else 0. */
    private static int seconds(String select, List<String> values, SimpleDateFormat dates) {
        String name = select.substring(select.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (values.isEmpty() || !name.equals("originated") && !name.equals("modified")) {
            return 0;
        }
        try {
            return (int) (dates.parse(values.get(0)).getTime() / 1000);
        } catch (ParseException e) {
            return 0;
        }
    }
}
