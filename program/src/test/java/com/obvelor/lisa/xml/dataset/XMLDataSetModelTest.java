package com.obvelor.lisa.xml.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obvelor.util.SerialBox;
import com.thoughtworks.xstream.security.ForbiddenClassException;

import java.io.File;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Records of an XML data set written to their folder are read back as they were edited. */
class XMLDataSetModelTest {

    private static XMLDataSetModel load(File dir) throws Exception {
        XMLDataSetModel model = new XMLDataSetModel(dir.getPath());
        model.read();
        return model;
    }

    @Test
    void editedRecordIsWrittenWithoutReadingItFirst(@TempDir File dir) throws Exception {
        XMLDataSetModel model = load(dir);
        model.add().setXML("<a/>");
        model.write();

        model = load(dir);
        model.get(0).setXML("<b/>");
        model.write();

        assertEquals("<b/>", load(dir).get(0).getXML());
    }

    @Test
    void removalUndoneByReadDeletesNothing(@TempDir File dir) throws Exception {
        XMLDataSetModel model = load(dir);
        model.add().setXML("<a/>");
        model.write();

        model.remove(0);
        model.read();
        model.write();

        assertEquals("<a/>", load(dir).get(0).getXML());
    }

    /** A model travels Java-serialized, as a remote data set's answer; a box of a type outside the program is refused. */
    @Test
    void modelSentToAnotherProcessReadsBackButOtherBoxedTypesAreNot(@TempDir File dir) throws Exception {
        XMLDataSetModel model = new XMLDataSetModel(dir.getPath());
        assertEquals(dir.getPath(), SerializationUtils.roundtrip(model).getDirectoryPath());

        SerialBox<MutableObject<String>> box = new SerialBox<MutableObject<String>>(new MutableObject<String>("a"));
        assertThrows(ForbiddenClassException.class, () -> SerializationUtils.roundtrip(box));
    }
}
