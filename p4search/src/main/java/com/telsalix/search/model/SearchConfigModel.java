/*
 * Assembles the settings model: it creates one GroupKey for each entry in the localized
 * ConfigGroup bundle, sorts them, and then files every key of the supplied properties into its
 * group as a SearchProperty. Each property's type comes from the ConfigType bundle and defaults to
 * TEXT. Its title and help come from localized bundles through safeGet, which falls back to fixed
 * texts. Construction fails if a key lacks the required prefix or names a group that ConfigGroup
 * doesn't define.
 */
package com.telsalix.search.model;

import com.telsalix.search.configuration.GroupKey;
import com.telsalix.search.exception.HSModelException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The search config, holding items grouped using the {@link GroupKey#getId()}
 */
public class SearchConfigModel extends DefaultModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(SearchConfigModel.class);
    private List<GroupKey> groups = new ArrayList<>();

    /**
     * Create an instance of the search config model
     *
     * @param config props
     * @param locale the locale to use for the default translations
     * @throws HSModelException         the prop ID doesn't match the group key.
     * @throws ConfigurationException   which is thrown if an error occurs during initialization.
     * @throws java.io.IOException      when configuration fails.
     */
    public SearchConfigModel(final PropertiesConfiguration config, final Locale locale) throws HSModelException, ConfigurationException, IOException {
        LOGGER.info("Getting translated properties...");

        // ConfigType is loaded for the default locale only. Its values must be SearchProperty.TYPE
        // names, or valueOf below throws IllegalArgumentException.
        final ResourceBundle propertyTypes = ResourceBundle.getBundle("ConfigType");
        final ResourceBundle helpResourceBundle = ResourceBundle.getBundle("ConfigHelp", locale);
        final ResourceBundle titleResourceBundle = ResourceBundle.getBundle("ConfigTitle", locale);
        final ResourceBundle groupResourceBundle = ResourceBundle.getBundle("ConfigGroup", locale);

        for (final String group : groupResourceBundle.keySet()) {
            final String groupValue = groupResourceBundle.getString(group);
            final GroupKey key = new GroupKey(group, groupValue);
            groups.add(key);
        }

        // Sorting happens before any property is added, and groups are later fetched by the index
        // found in this sorted list, so the two stay consistent.
        groups.sort(GroupKey::compareTo);
        final Iterator<String> keys = config.getKeys();

        while (keys.hasNext()) {
            final String key = keys.next();
            final String value = config.getString(key);
            final String valueType = safeGet(propertyTypes, key, "TEXT");
            final SearchProperty.TYPE type = SearchProperty.TYPE.valueOf(valueType);
            final SearchProperty searchProperty = new SearchProperty(key, value, type);
            final String group = searchProperty.getGroup();
            // A negative index means the property's group matched none of the groups loaded from
            // ConfigGroup.
            final int index = groups.indexOf(GroupKey.getById(group));

            if (index < 0) {
                throw new HSModelException("Unknown group: " + group);
            }

            searchProperty.setTitle(safeGet(titleResourceBundle, key, "Missing Title"));
            searchProperty.setHelp(safeGet(helpResourceBundle, key, "Help resource bundle is missing."));
            final GroupKey groupKey = groups.get(index);
            groupKey.addProperty(searchProperty);
        }
    }

    public List<GroupKey> getGroups() {
        return groups;
    }

    /**
     * Returns the bundle value when the key is present. Otherwise it logs a warning and uses the
     * default, which avoids the MissingResourceException that getString throws for an absent key.
     */
    private String safeGet(final ResourceBundle bundle, final String key, final String defaultValue) {
        if (bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        LOGGER.warn("Unable to find key '" + key + "' in resource '" + bundle.getBaseBundleName() + "', using default value: " + defaultValue);
        return defaultValue;
    }

}
