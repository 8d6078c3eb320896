/*
 * Reads sample files of several formats through XLIFF.load and compares units with pairs, which
 * flattens every unit to "source=target;". Session, SDLXLIFF, TMX, TTX and TXML samples come from
 * src/test/resources/samples, and files written by save, exportTMX and exportText go to a fresh
 * temporary folder. Round trips save, load again and compare text or bytes. Other tests check the
 * static load counters, rejection of a bad root or broken XML, the live unit list of a body, and
 * header references.
 */
package linguist.xliff;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import linguist.Project;

/** Readers and writers of the session and the memory formats. */
public class XliffFormatsTest {

    /**
     * Relative to the working directory, so the tests must run from the project root.
     */
    static final File SAMPLES = new File("src/test/resources/samples");

    /**
     * JUnit gives each test its own empty folder and deletes it afterwards.
     */
    @TempDir
    Path tmp;

    /** Source and target text of every unit, "source=target". */
    public static String pairs(XLIFF x) {
        // Two units give for example "Good morning=Guten Morgen;See you soon=;" with an empty
        // target left empty, and a file without units gives "".
        StringBuilder sb = new StringBuilder();
        for (XLIFFUnit u : x.getUnits())
            sb.append(u.getSourceText()).append('=').append(u.getTargetText()).append(';');
        return sb.toString();
    }

    @Test
    void sessionReadsUnitsContextsAndDates() throws Exception {
        XLIFF x = XLIFF.load(new File(SAMPLES, "session.xlf"));
        assertTrue(x.isCrackerXLIFF);
        assertFalse(x.isExternalToolXLIFF);
        assertEquals("Good morning=Guten Morgen;See you soon=;", pairs(x));
        XLIFFUnit first = x.getUnits().get(0);
        // getContext gives both context entries joined by a newline; the second entry alone is
        // content 0 of context 1 of the first group.
        assertEquals("How formal is it?\nNeutral & polite.", first.getContext());
        assertEquals("Neutral & polite.", first.getContextGroups().get(0).getContexts().get(1).getContent(0));
        assertEquals("2024-05-01", first.getDate());
        // A unit without context gives an empty string, not null.
        assertEquals("", x.getUnits().get(1).getContext());
        assertEquals("1", x.getLastID());
    }

    @Test
    void saveReadsBackTheSame() throws Exception {
        XLIFF x = XLIFF.load(new File(SAMPLES, "session.xlf"));
        XLIFFUnit second = x.getUnits().get(1);
        second.addContext("user", "Is it <casual>?");
        second.getTarget().setContent(0, "Bis bald");
        // newUnitId gives the id "3", which the read-back file must keep.
        x.getCurrentFile().getBody().addUnit(XLIFFUnit.newUnit(x.newUnitId(), "Hi", "2024-06-01"));
        x.setLastID("2");
        // Cleared so that the assertion after save shows save sets it again.
        x.saved = false;
        File out = tmp.resolve("out.xlf").toFile();
        x.save(out);
        assertTrue(x.saved);

        XLIFF back = XLIFF.load(out);
        assertEquals("Good morning=Guten Morgen;See you soon=Bis bald;Hi=;", pairs(back));
        assertEquals("Is it <casual>?", back.getUnits().get(1).getContext());
        assertEquals("3", back.getUnits().get(2).getId());
        assertEquals("2024-06-01", back.getUnits().get(2).getDate());
        assertEquals("2", back.getLastID());
        assertTrue(back.isCrackerXLIFF);
        File again = tmp.resolve("again.xlf").toFile();
        back.save(again);
        // A second save of the read-back file must give the same text, so a round trip changes
        // nothing further.
        assertEquals(Files.readString(out.toPath()), Files.readString(again.toPath()));
    }

    @Test
    void sdlxliffReadsSegmentedSourceAndStaysExternal() throws Exception {
        XLIFF x = XLIFF.load(new File(SAMPLES, "doc.sdlxliff"));
        assertTrue(x.isExternalToolXLIFF);
        assertEquals("Open the door.=Ouvrez la porte.;", pairs(x));
        // Saving the external tool's file must keep the lc namespace declaration.
        x.setLastID("0");
        File out = tmp.resolve("doc.xlf").toFile();
        x.save(out);
        assertTrue(Files.readString(out.toPath()).contains("xmlns:lc="));
        assertEquals(pairs(x), pairs(XLIFF.load(out)));
    }

    @Test
    void writtenSessionsDeclareThePrefixesTheyUse() throws Exception {
        File folder = tmp.toFile();
        Files.copy(new File(SAMPLES, "folder/b.xliff").toPath(), tmp.resolve("b.xliff"));
        // A second file using the sdl prefix, which the joined project must also declare.
        Files.writeString(tmp.resolve("c.sdlxliff"), "<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\""
                + " xmlns:sdl=\"http://sdl.com/FileTypes/SdlXliff/1.0\"><file original=\"c\" datatype=\"plaintext\"><body>"
                + "<trans-unit id=\"1\"><source>four</source><sdl:seg-defs/></trans-unit></body></file></xliff>");
        Project project = new Project(null, null);
        // Loads the folder's files as one project; the first of its files is b, which gets a new
        // unit and is saved to its own path.
        assertTrue(project.loadGlueProject(folder));
        XLIFF b = project.getProjects().get(0);
        b.getCurrentFile().getBody().addUnit(XLIFFUnit.newUnit(b.newUnitId(), "Hi", "2024-06-01"));
        b.save(new File(b.getPath()));
        File savedAs = tmp.resolve("all.xlf").toFile();
        project.getXLIFF().save(savedAs);
        DocumentBuilderFactory aware = DocumentBuilderFactory.newInstance();
        aware.setNamespaceAware(true);
        // A namespace-aware parser throws on an undeclared prefix, so parsing both files without
        // an exception is the check.
        for (File f : new File[] {new File(b.getPath()), savedAs})
            aware.newDocumentBuilder().parse(f);
    }

    @Test
    void tmxFirstVariantIsSourceSecondTarget() throws Exception {
        XLIFF x = XLIFF.load(new File(SAMPLES, "memory.tmx"));
        // The first variant of each unit becomes the source and the second the target, in file
        // order.
        assertEquals("Thank you=Gracias;Hello=Hola;", pairs(x));
        assertEquals("es", x.getFile(0).getAttribute("target-language"));
    }

    @Test
    void ttxReadsTuPairs() throws Exception {
        XLIFF x = XLIFF.load(new File(SAMPLES, "doc.ttx"));
        assertEquals("Good night=Buona notte;", pairs(x));
        assertEquals("EN-US", x.getFile(0).getAttribute("source-language"));
    }

    @Test
    void txmlReadsSegments() throws Exception {
        XLIFF x = XLIFF.load(new File(SAMPLES, "doc.txml"));
        assertEquals("Yes=Tak;No=;", pairs(x));
        assertEquals("pl", x.getFile(0).getAttribute("target-language"));
    }

    @Test
    void countersCountWhatLoadingRead() throws Exception {
        // The counters are static and grow with every load, so they are reset before this load.
        XLIFF.unitCounter = XLIFF.fileCounter = XLIFF.firstPassCounter = 0;
        XLIFF.load(new File(SAMPLES, "folder/b.xliff"));
        assertEquals(2, XLIFF.unitCounter);
        assertEquals(1, XLIFF.fileCounter);
        assertEquals(1, XLIFF.firstPassCounter);
    }

    @Test
    void otherRootIsNoSession() throws Exception {
        File bad = tmp.resolve("bad.xlf").toFile();
        Files.writeString(bad.toPath(), "<html><body/></html>");
        // A root other than xliff and XML that is not closed must both throw.
        assertThrows(Exception.class, () -> XLIFF.load(bad));
        Files.writeString(bad.toPath(), "<xliff><file>");
        assertThrows(Exception.class, () -> XLIFF.load(bad));
    }

    @Test
    void exportsReadBackAsMemoryAndText() throws Exception {
        XLIFF x = XLIFF.load(new File(SAMPLES, "session.xlf"));
        File tmx = tmp.resolve("s.tmx").toFile();
        x.exportTMX(tmx);
        assertEquals(pairs(x), pairs(XLIFF.load(tmx)));
        File txt = tmp.resolve("s.txt").toFile();
        x.exportText(txt);
        // One line per unit, source and target separated by a tab; an empty target leaves a
        // trailing tab.
        assertEquals(List.of("Good morning\tGuten Morgen", "See you soon\t"), Files.readAllLines(txt.toPath()));
    }

    @Test
    void unitListChangesTheBody() throws Exception {
        XLIFF x = XLIFF.load(new File(SAMPLES, "doc.sdlxliff"));
        // The returned list is live: adding and clearing it changes what pairs reads and what save
        // writes.
        List<XLIFFUnit> units = x.getFile(0).getBody().getTransUnits();
        units.add(0, XLIFFUnit.newUnit("n", "Close it.", null));
        assertEquals("Close it.=;Open the door.=Ouvrez la porte.;", pairs(x));
        units.clear();
        File out = tmp.resolve("empty.xlf").toFile();
        x.save(out);
        assertEquals("", pairs(XLIFF.load(out)));
        // A body whose list was cleared is written with no trans-unit elements at all.
        assertFalse(Files.readString(out.toPath()).contains("trans-unit"));
    }

    @Test
    void headerReferencesAreKept() throws Exception {
        XliffFile f = XliffFile.newFile("m.xlf", "en", "de");
        f.addReference("/docs/a.odt", "LibreOffice");
        f.addGlossary("/g/terms.txt", "g1");
        assertEquals("/docs/a.odt", f.getReference("LibreOffice"));
        // Removing the LibreOffice reference and the glossary leaves the header with no contents.
        f.removeLibreOfficeReference();
        assertNull(f.getReference("LibreOffice"));
        f.removeGlossary("/g/terms.txt");
        assertTrue(f.getChild("header").getContents().isEmpty());
    }
}
