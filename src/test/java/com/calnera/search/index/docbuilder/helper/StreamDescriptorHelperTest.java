/*
 * Exercises the local stream-descriptor parser. It checks which descriptor in a colon-separated
 * list getFileDesc picks for a format and an optional late type, how the file name is built from
 * prefix, role, format and file, and which messages are thrown for malformed input.
 */
package com.calnera.search.index.docbuilder.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnera.search.index.docbuilder.module.format.StructureFormat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** J37: stream-descriptor parsing (the platform stream library is absent, so the local parser answers). */
class StreamDescriptorHelperTest {

    /**
     * Three SDv2 descriptors; two have format 2, and only the last has the ALTERNATIVE role and
     * late type SVG.
     */
    private static final String SD = "SDv2(1,'',CATDrawing,'1090438795','1090438795','',''):SDv2(2,'',drwLight,'1090439691','1090438795','',''):"
            + "SDv2(2,'ALTERNATIVE',SVG,'1090439692','1090438795','SVG','SVG')";

    @Test
    void mainLooksUpLateTypeCaseSensitively() {
        PrintStream saved = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            StreamDescriptorHelper.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        String out = buf.toString().trim(); // the logger may write to System.out too
        // The final line of main's output must show a null result for its case-sensitive late-type
        // lookup.
        assertEquals("fileDesc null", out.substring(out.lastIndexOf('\n') + 1));
    }

    @Test
    void fileDescOfEachDescriptorVersion() throws Exception {
        // Format 2 with late type SVG selects the third descriptor, the only one with that late
        // type.
        StructureFormat.FileDesc fd = StreamDescriptorHelper.getFileDesc("phy", SD, "2", "SVG");
        assertEquals("2", fd._mxFormat);
        assertEquals("phy_'ALTERNATIVE'.2=SVG", fd._mxFileName);
        // without a late type the first descriptor of the format wins; an empty role stays '', an unlisted one is 'Unknown'
        assertEquals("phy_''.2", StreamDescriptorHelper.getFileDesc("phy", SD, "2")._mxFileName);
        // SDv1 and SDv3 descriptors quote the file name, and the doubled quote in it's is
        // unescaped to a single one.
        assertEquals("phy_'Unknown'.CATPart=a.CATPart",
                StreamDescriptorHelper.getFileDesc("phy", "SDv1('CATPart',Other,LT,w,t,'a.CATPart')", "CATPart")._mxFileName);
        assertEquals("phy_'DefaultVisuRep'.cgr=it's.cgr",
                StreamDescriptorHelper.getFileDesc("phy", "SDv3(cgr,DefaultVisuRep,LT,w,s,t,'it''s.cgr',x)", "cgr")._mxFileName);
        // An SDV0 descriptor without a file name yields no = part.
        assertEquals("phy_'Archive'.zip", StreamDescriptorHelper.getFileDesc("phy", "SDV0(zip,Archive,LT,rest)", "zip")._mxFileName);
        // A format with no matching descriptor, or an empty descriptor string, gives null rather
        // than an error.
        assertNull(StreamDescriptorHelper.getFileDesc("phy", SD, "3"));
        assertNull(StreamDescriptorHelper.getFileDesc("phy", "", "2"));
    }

    @Test
    void malformedDescriptors() {
        // An empty format, a descriptor cut off before its format or role, and an unknown version
        // prefix each throw with the message shown.
        assertEquals("Format can't be null or empty", assertThrows(Exception.class, () -> StreamDescriptorHelper.getFileDesc("p", SD, "")).getMessage());
        assertEquals("no Format for SDv2(2)", assertThrows(Exception.class, () -> StreamDescriptorHelper.getFileDesc("p", "SDv2(2)", "2")).getMessage());
        assertEquals("no Role for SDv2(2,R", assertThrows(Exception.class, () -> StreamDescriptorHelper.getFileDesc("p", "SDv2(2,R", "2")).getMessage());
        assertEquals("Failed to parse sd:SDv9(2,R,L,x)", assertThrows(Exception.class, () -> StreamDescriptorHelper.getFileDesc("p", "SDv9(2,R,L,x)", "2")).getMessage());
    }
}
