/*
 * Selects mapping files during a project scan: it accepts directories, and readable regular files
 * named *.xml whose first element is payloads. matchRootElement streams a file with StAX only as
 * far as the first start element. The copybook detector also calls it to recognise copybook
 * definition files.
 */
package com.obvelor.lisa.vse.stateful.detection.detectors.copybook;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapping File Filter
 */
class MappingFileFilter implements DirectoryStream.Filter<Path> {
    private static final Logger log = LoggerFactory.getLogger(MappingFileFilter.class);
    /**
     * A single factory shared by all calls and configured once in the static block below.
     */
    private static XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
    private static PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:*.xml");

    static {
        // only the root element is read, so DTDs and external entities are never needed
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    }

    @Override
    public boolean accept(Path entry) throws IOException {
        // Directories are accepted with no further checks; the cheaper name and file tests run
        // first, and short-circuiting keeps files that fail them from being parsed.
        return Files.isDirectory(entry) ||
                // XML, File, Readable
                matcher.matches(entry.getFileName()) &&
                        Files.isRegularFile(entry) &&
                        Files.isReadable(entry) &&
                        // and if it is a mapping file
                        matchRootElement(entry, "payloads");
    }

    public static boolean matchRootElement(Path xmlFilePath, String rootElement) {
        XMLEventReader eventReader = null;
        try (InputStream stream = Files.newInputStream(xmlFilePath)) {
            eventReader = xmlInputFactory.createXMLEventReader(stream);
            while (eventReader.hasNext()) {
                XMLEvent xmlEvent = eventReader.nextEvent();
                if (xmlEvent.isStartElement()) {
                    // QName.toString puts a namespace URI in braces before the local name, so a
                    // root element in a namespace never equals a plain name such as payloads.
                    String firstTagName = xmlEvent.asStartElement().getName().toString();
                    return firstTagName.equals(rootElement);
                }
            }
        } catch (IOException | XMLStreamException e) {
            // An unreadable or malformed file counts as not matching rather than failing the scan.
            log.debug(e.getMessage(), e);
            return false;
        } finally {
            try {
                if (eventReader != null) {
                    eventReader.close();
                }
            } catch (XMLStreamException e) {
                log.debug("Error while closing the event reader.");
                log.debug(e.getMessage(), e);
            }
        }

        // Reached only when the stream contains no start element at all.
        return false;
    }
}
