/*
 * Gathers a diagnostic snapshot of the running service into one map. It covers build and library
 * versions, JDK modules, Tika media types and parsers, OCR status, OS and hardware details, and
 * the field mappings of the main index template. The constructor runs the three scans in order and
 * does all the work, so each new instance queries the JVM, Tika, the host and Elasticsearch again.
 * Only the Elasticsearch step catches exceptions. A failure there is logged and the map simply
 * lacks elastic.mainIndex, while errors in the other two scans propagate out of the constructor.
 */
package com.telsalix.search.model;

import co.elastic.clients.elasticsearch._types.mapping.TypeMapping;
import co.elastic.clients.elasticsearch.indices.IndexTemplateSummary;

import com.telsalix.p4java.Metadata;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.configuration.TesseractStatus;
import com.telsalix.search.elastic.IndexHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.parser.CompositeParser;
import org.apache.tika.parser.ParseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;

/**
 * The class collects service information:
 * - Installation (build, P4Java, JDK, Tika)
 * - System (OS, hardware, processor)
 * - Elastic mappings of the main index template
 *
 */
public class InfoModel extends DefaultModel implements IDataModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(InfoModel.class);
    public static final String TYPE = "info";
    /**
     * Keys are dotted names grouped by source, such as p4search., tika., os., system., processor.
     * and elastic.; values mix strings, integers and lists.
     */
    private Map<String, Object> info = new HashMap<>();

    public InfoModel() {
        // read installation, system and index information
        // and store it into the map
        installScan();
        systemScan();
        elasticIndex();
    }

    private void installScan() {
        info.put("p4search.buildVersion", ServiceConfiguration.getBuildVersion());
        info.put("p4search.p4java", Metadata.getP4JVersionString());
        info.put("p4search.jdk", System.getProperty("java.version"));
        List<String> jdkModules = ModuleLayer.boot().modules().stream().map(Module::getName).toList();
        info.put("p4search.jdkModuleCount", jdkModules.size());
        info.put("p4search.jdkModules", jdkModules);

        // Apache Tika with default config
        TikaConfig config = TikaConfig.getDefaultConfig();
        // Tika's toString gives the library's version string.
        info.put("tika.version", new Tika(config).toString());
        MediaTypeRegistry registry = config.getMediaTypeRegistry();
        info.put("tika.mediaTypeCount", registry.getTypes().size());
        info.put("tika.mediaTypes",
                registry.getTypes().stream().map(MediaType::toString).collect(Collectors.toList()));

        // The cast expects the default configuration's parser to be a CompositeParser; any other
        // parser type would throw ClassCastException here.
        CompositeParser parser = (CompositeParser) config.getParser();
        // Asking with an empty ParseContext lists every media type the composed parsers handle.
        Set<MediaType> parsers = parser.getSupportedTypes(new ParseContext());
        info.put("tika.parserCount", parsers.size());
        info.put("tika.parserTypes",
                parsers.stream().map(MediaType::toString).collect(Collectors.toList()));

        info.put("tika.tesseractStatus", new TesseractStatus().getStatus());
    }

    private void systemScan() {
        SystemInfo systemInfo = new SystemInfo();
        OperatingSystem operatingSystem = systemInfo.getOperatingSystem();
        HardwareAbstractionLayer hardwareAbstractionLayer = systemInfo.getHardware();
        CentralProcessor centralProcessor = hardwareAbstractionLayer.getProcessor();
        ComputerSystem computerSystem = hardwareAbstractionLayer.getComputerSystem();

        info.put("os.family", operatingSystem.getFamily());
        info.put("os.vendor", operatingSystem.getManufacturer());
        // Numbers in the system section are stored as strings, unlike the integer counts in the
        // install section.
        info.put("os.threadCount", String.valueOf(operatingSystem.getThreadCount()));
        info.put("os.systemUptime", String.valueOf(operatingSystem.getSystemUptime()));

        info.put("system.serialNumber", computerSystem.getSerialNumber());
        info.put("system.hardwareUUID", computerSystem.getHardwareUUID());

        info.put("processor.identifier",
                centralProcessor.getProcessorIdentifier().getIdentifier());
        info.put("processor.logicalProcessorCount",
                String.valueOf(centralProcessor.getLogicalProcessorCount()));
        // getSystemLoadAverage(1) gives a one-element array for the one-minute average, which is
        // negative when the OS cannot supply it; Arrays.toString renders it like [0.42].
        info.put("processor.systemLoadAverage",
                Arrays.toString(centralProcessor.getSystemLoadAverage(1)));
        // getCurrentFreq gives one frequency per logical processor, in hertz.
        info.put("processor.currentFreq",
                Arrays.toString(centralProcessor.getCurrentFreq()));
    }

    private void elasticIndex() {
        try {
            // load mapping from template
            IndexTemplateSummary template = IndexHelper.getTemplateSummary();
            TypeMapping allMappings = template.mappings();

            // store information
            info.put("elastic.mainIndex", IndexHelper.scanTree(allMappings));
        } catch (Exception e) {
            // Logged rather than rethrown, so the installation and system info can still be
            // returned when the index template cannot be read.
            LOGGER.error("Unable to read index mappings: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public String getId() {
        // A fixed id, so every snapshot shares the same id.
        return "info";
    }
}
